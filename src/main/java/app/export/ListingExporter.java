package app.export;

import BestFit.BarItem;
import BestFit.BestFit;
import BestFit.FitItem;
import BestFit.PieceGroup;

import Comps.ArchiveIf;

import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

/**
 * Writes the piece groups as numbered PROFILI and LISTA files. Each file holds at most 400
 * records, and the record numbers restart in every file.
 */
public final class ListingExporter implements ListExporter
{
	
	@Override
	public final void export(final BestFit engine, final String directory, final String fileName, final List<PieceGroup> pieceGroups, final boolean exportWorks)
	{
		// Both writers stay null until the first record needs them. They are closed after the try,
		// so the last file of each kind is flushed even if an open fails.
		PrintWriter lista = null;
		PrintWriter profil = null;
		try
		{
			int c = 0;
			int n = 0;
			
			for (PieceGroup pieceGroup : pieceGroups)
			{
				// a new profile file every 400 entries
				if (c % 400 == 0)
				{
					if (profil != null)
					{
						profil.close();
					}
					// With c = 0 this opens PROFILI1.OEM and with c = 400 it opens PROFILI2.OEM.
					// The previous file is closed first.
					profil = new PrintWriter(new File(directory, String.format("PROFILI%d.OEM", (c / 400) + 1)));
				}
				profil.println("P_\t" + Integer.toString(c++ % 400));
				
				// expanded profile name
				profil.printf("C_\t%-12s\n", Utils.truncate(ArchiveIf.suffix(pieceGroup.m_id), 12));
				
				// expanded finish name
				profil.printf("Co\t%-12s\n", Utils.truncate(pieceGroup.m_finish, 12));
				
				// real length
				profil.printf(Locale.US, "S_\t%02.1f\n", pieceGroup.m_maxLen);
				
				// from length
				profil.printf(Locale.US, "Cn\t%02.1f\n", pieceGroup.pieces().get(0).m_yield);
				
				// kerf
				profil.println("Ss\t" + 0.0);
				profil.println();

				for (BarItem barItem : pieceGroup.m_barItems)
				{
					// Each bar's fit items are written barItem.index times, so an index of 0
					// writes none of them.
					for (int bI = 0; bI < barItem.index; bI++)
					{
						for (FitItem fitItem : barItem.getFitItems())
						{
							fitItem.wasteWith(engine, new boolean[2]);
							// The PN, client and order header goes only at the top of each LISTA
							// file. It is taken from the first item that lands in that file.
							if (n % 400 == 0)
							{
								if (lista != null)
								{
									lista.close();
								}
								lista = new PrintWriter(new File(directory, String.format("LISTA%d.OEM", (n / 400) + 1)));
								
								// PN line
								lista.printf("%-12s\n", fitItem.side.m_label.replace(',', '-'));
								
								// client name line
								lista.printf("%-12s\n", fitItem.side.m_client);
								
								// order number line
								lista.printf("%-12d\n", fitItem.side.m_orderNo);
								
								// optional text lines
								lista.println();
								lista.println();
								lista.println();
							}
							// The record number is the position in the current file, so n = 401
							// prints 001 in LISTA2.OEM.
							lista.printf("%03d\n", n % 400);
							n++;
							
							// profile name
							lista.printf("%-12s\n", ArchiveIf.suffix(pieceGroup.m_id));
							
							// destination (family)
							lista.printf("%-12s\n", fitItem.side.m_family.replace(',', '-'));
							
							// cut distance
							lista.printf(Locale.US, "%08.1f\n", fitItem.length);
							
							// left mitre angle
							lista.printf(Locale.US, "%04.1f\n", Math.toDegrees(fitItem.m_angleL));
							
							// left closing side
							lista.println("0");
							
							// right mitre angle
							lista.printf(Locale.US, "%04.1f\n", Math.toDegrees(fitItem.m_angleR));
							
							// right closing side
							lista.println("0");
							
							// task number
							lista.printf("%03d\n", fitItem.group);
							
							// client id
							lista.printf("%-4s\n", fitItem.side.m_rif);
							lista.println();
						}
					}
				}
			}
			
			// fill the last list file with empty records
			while (n % 400 != 0) 
			{
				lista.printf("%03d\n", n % 400);
				n++;
				
				// PN line
				lista.printf("%-12s\n", "");
				
				// client name line
				lista.printf("%-12s\n", "");
				
				// cut distance
				lista.printf(Locale.US, "%08.1f\n", 0.0);
				
				// left mitre angle
				lista.printf(Locale.US, "%04.1f\n", 0.0);
				
				// left closing side
				lista.println("0");
				
				// right mitre angle
				lista.printf(Locale.US, "%04.1f\n", 0.0);
				
				// right closing side
				lista.println("0");
				
				// task number
				lista.printf("%03d\n", 0);
				
				// client id
				lista.printf("%-4s\n", "");
				lista.println();
			}
		} catch (IOException e)
		{
			// PrintWriter never throws on a write, so only opening a file reaches this handler.
			SystemHelper.logException(e);
		}
		if (profil != null)
		{
			profil.close();
		}
		if (lista != null)
		{
			lista.close();
		}
	}
}
