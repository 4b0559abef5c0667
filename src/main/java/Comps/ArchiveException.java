/*
 * Checked exception that carries an optional archive kind and a detail object. The detail's text
 * becomes the message, and it is shown in a plain dialog whose title comes from the shared
 * resource bundle.
 */
package Comps;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class ArchiveException extends Exception
{
	private static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
	
	private ArchiveIf.Kind kind = null;
	private Object	detail = null;
	
	public ArchiveException()
	{
		this.kind = null;
		this.detail = null;
	}
	
	public ArchiveException(ArchiveIf.Kind kind,Object detail)
	{
		this.kind = kind;
		this.detail = detail;
	}
	
	public final ArchiveIf.Kind getKind()
	{
		return kind;
	}

	public boolean isError()
	{
		return true;
	}
	
	public void showMessage(Component parent)
	{
		// Without a detail no dialog appears, which matches getMessage returning an empty string.
		if (detail != null)
			JOptionPane.showMessageDialog(parent, detail, res.getString("Non_trovato"), JOptionPane.PLAIN_MESSAGE);		
	}
	
	@Override
	public String getMessage()
	{
		return detail == null ? "" : detail.toString();
	}
}
