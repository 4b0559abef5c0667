/*
 * Schemes is one named scheme entry, shown as a table row and dialog, plus the static logic that
 * attaches accessories to scheme slots produced by rules. addAccessories takes the cached choices
 * for an id, runs resolveChoices on each SchemeSlot (which may ask the user through a dialog),
 * drops slots left without choices and turns each remaining choice into an AccIdx. Each AccIdx
 * goes into the slot's own list or its main section's list. Type groups contiguous ranges of
 * Scheme constants with a rule class; Sk decides how a slot's size must match a choice.
 */
package Comps.Scheme;

import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyHA;
import Comps.compsarchive.ProgressDialog;
import Comps.compsarchive.RecordAccessory;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.OptionalInt;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class Schemes implements TableData, Externalizable {
	static final long serialVersionUID = 1L;
	static ResourceBundle res=ResourceBundle.getBundle("Comps.Res");
	private static final String suffixes[] = { "O", "A", "C" };

	public enum ShutterStyle {
		openable,
		open,
		close,
		openable1,
		open1,
		close1,
		openable2,
		open2,
		close2,
		openable3,
		open3,
		close3;

		@Override
		public final String toString() {
			// ordinal % 3 picks the O/A/C suffix and ordinal / 3 + 1 the group, so open1 (ordinal
			// 4) reads the "PERA" text followed by " 2".
			return res.getString("PER" + suffixes[ordinal() % 3]) + " " +
				(ordinal() / 3 + 1);
		}
	}

	public static final String chiusura[]={
		"Maniglia", "Serratura", "Qualsiasi"
	};
	public static final String detrazione[]={
		"Normale", "Asta di chiusura", "Frizione bilico"
	};
	public static final String precamera[]={
		"Aperto", "Doppia battuta", "Qualsiasi"
	};

	/**
	 * Values of SchemeSlot.m_flag: flagSecond passes tq into the AccIdx, flagThird routes the
	 * AccIdx to the slot's accIndexes, and flagG lets resolveChoices also check the other section.
	 */
	final static byte flagSecond=1;
	final static byte flagThird=2;
	final static byte flagG=3;

	public enum Type {
		normali(Scheme.casement, Scheme.parallelSlide, RulesN.class),
		scorrevoli(Scheme.lift, Scheme.slideWG, RulesS.class),
		giunzioni(Scheme.sqSpinare, Scheme.allin, RulesG.class),
		tamponamenti(Scheme.tampV,Scheme.tampComp, RulesT.class),
		utilizzi(Scheme.utilizzo, Scheme.utilizzo, RulesU.class),
		persiana(Scheme.persiana, Scheme.persiana, RulesP.class)
		;
		private EnumSet<Scheme> range;
		private final Class<? extends Rules> ruleClass;
		private Type(Scheme first, Scheme last, Class<? extends Rules> cls) {
			// EnumSet.range relies on Scheme's declaration order, so adding a constant between two
			// bounds changes which Type contains it.
			range=EnumSet.range(first, last);
			ruleClass=cls;
		}
		public final EnumSet<Scheme> getRange() {
			return range;
		}
	}

	public enum Scheme {
		casement,
		fake,
		pivotingH,
		pivotingV,
		pantograph,
		sashShutter,
		windDoor,
		swingDoor,
		internalDoor,
		tiltTurn,
		projecting,
		hopper,
		parallelSlide,
		lift,
		upAndDown,
		slide,
		slideWG,
		sqSpinare,
		sqScatto,
		sqCianfrinare,
		spessore,
		cvSpinare,
		cvScatto,
		cvAvvDir,
		allin,
		tampV,
		tampComp,
		utilizzo,
		persiana;

		private final String descr;

		@Override
		public final String toString() {
			return descr;
		}
		private Scheme() {
			// Bundle keys follow declaration order, e.g. casement uses MacroD_1, so reordering
			// constants shifts every description.
			descr=res.getString("MacroD_" + (ordinal() + 1));
		}
		public final Sk kind() {
			// The sq kind covers sqSpinare through spessore inclusive: four constants.
			if (compareTo(sqSpinare) >= 0 && compareTo(spessore) <= 0)
				return Sk.sq;
			else if (equals(tampComp))
				return Sk.tc;
			else
				return Sk.norm;
		}
	}

	public enum Sk {
		norm("",(s,a)->true),
		/**
		 * sq needs exactly equal sizes; tc accepts a slot width near zero or one between the
		 * choice's y and x, e.g. width 50 matches a choice of (60, 40).
		 */
		sq("Da_A",(s,a)->s.m_size.equalsPoint(a.m_size)),
		tc("H_L",(s,a)->
			Utils.isNear(s.m_size.x,0.0)||
			(s.m_size.x>=a.m_size.y && s.m_size.x<=a.m_size.x));

		private final String fmt;
		private final BiPredicate<SchemeSlot,AccChoice> match;

		Sk(String f,BiPredicate<SchemeSlot, AccChoice> m) {
			fmt=f;
			match=m;
		}

		public final String format(RealPoint m_size) {
			// norm has an empty pattern and so formats every size as an empty string.
			if (fmt.isEmpty())
				return fmt;
			else
				return MessageFormat.format(res.getString(fmt), m_size.x, m_size.y);
		}
	}

	public static final byte closing_M=1;
	public static final byte closing_S=2;
	public static final byte closing_Q=3;

	public static final int g_A=1;
	public static final int g_DB=2;
	public static final int g_Q=3;

	public static final byte i_none=0;
	public static final byte i_hinge=1;

	public int m_idx;

	@Data(control=DataPanel.Ctrl.TextField,format="Nome",required=true)
	public String m_id;
	@Data(control=DataPanel.Ctrl.CheckList,toggles=Data.Toggle.horz,format="Chiusura",required=true)
	public byte m_chiusura;
	@Data(control=DataPanel.Ctrl.RadioList,toggles=Data.Toggle.horz,format="Detrazione")
	public byte m_detrazione;
	@Data(control=DataPanel.Ctrl.CheckBox,format="Quantità da preferenza")
	public boolean m_flag;
	@Data(control=DataPanel.Ctrl.CheckList,toggles=Data.Toggle.horz,format="Gunto",required=true)
	public byte m_preCamera;
	@Data(control=DataPanel.Ctrl.ComboBoxEx,format="Tipo")
	public Scheme m_type = Scheme.casement;
	@Data(control=DataPanel.Ctrl.ComboBox,format="Icona",options={"--","Cerniera"})
	public byte m_icon;
	@Data(control=DataPanel.Ctrl.ComboBox, format="Nome regola", required=true)
	public String m_regola;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_id);
		out.writeInt(m_idx);
		// A constant zero byte keeps the stream layout that readExternal skips.
		out.writeByte(0);
		out.writeByte(m_chiusura);
		out.writeByte(m_detrazione);
		out.writeByte(m_preCamera);
		out.writeByte(m_type.ordinal());
		out.writeByte(m_icon);
		out.writeBoolean(m_flag);
		out.writeObject(m_regola);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
		m_id=(String)in.readObject();
		m_idx=in.readInt();
		in.readByte();// always written as 0
		m_chiusura=in.readByte();
		m_detrazione=in.readByte();
		m_preCamera=in.readByte();
		m_type=Scheme.values()[in.readByte()];
		// Archives before version 4 have no icon byte, so m_icon keeps its default 0 (i_none).
		if (StorageFactory.readVersion()>=4)
			m_icon=in.readByte();
		m_flag=in.readBoolean();
		m_regola=(String) in.readObject();
	}

	@Override
	public String toString() {
		return m_id;
	}

	@Override
	public Object getValue(int index) throws NoSuchMethodException {
		// m_chiusura and m_preCamera are 1-based and m_detrazione is 0-based, e.g. m_chiusura 3
		// gives "Qualsiasi"; columns 0, 1, 4 and any others throw.
		switch (index) {
		default:
		case 0:
			throw new NoSuchMethodException();
		case 2:
			return chiusura[m_chiusura-1];
		case 3:
			return detrazione[m_detrazione];
		case 5:
			return precamera[m_preCamera-1];
		}
	}

	public final String describe() {
		String s="";
		// Every Scheme constant lies in exactly one Type range, so get() finds one; only the first
		// three types append the scheme description.
		switch (Arrays.stream(Type.values()).filter(e->e.getRange().contains(m_type)).findFirst().get()) {
		case normali:
		case scorrevoli:
		case giunzioni:
			s=m_type.toString();
			break;
		default:
			break;
		}
		return m_id+" "+s;
	}

	/**
	 * Only square kinds with a known size are checked: the accessory must load and its height and
	 * width must equal the size exactly; other kinds always fit.
	 */
	private static boolean accessoryFits(CompsArchive repo,String id,Scheme type,RealPoint size) {
		if (type.kind()==Sk.sq && size!=null) {
			RecordAccessory rec=new RecordAccessory();
			if (repo.loadAccessory(rec,id,null)==null)
				return false;
			if (rec.m_altezza!=size.y || rec.m_larghezza!=size.x)
				return false;
		}
		return true;
	}

	/**
	 * Yields the ids of records matching KeyHA(s) that also have a KeyAS pair with id and fit the
	 * size.
	 */
	static Stream<String> matchingIds(CompsArchive repo,int s,Scheme ty,String id,RealPoint size) {
		return Utils.toStream(repo.iterateMatches(new KeyHA(s)))
			.filter(ha->
				new KeyAS(ha.id(),id).exists(repo) &&
				accessoryFits(repo,ha.id(),ty,size))
			.map(ha->ha.id());
	}
	private static void resolveChoices(ProgressDialog p,CompsArchive repo,SchemeArchive arch,
			HashMap<String,List<AccChoice>> acm,String id,SchemeSlot dd) {
		Schemes macro=arch.getScheme(dd.schemeIndex);
		Sk kd=macro.m_type.kind();
		// Two sections are checked only for flagG slots with another section; the outer loop
		// allows one retry after the choice dialog.
		int c=dd.m_flag==flagG && dd.otherSection!=null ? 2 : 1;
label:
		for (int i=0; i<2; ++i) {
			int d;
			for (d=0; d<c; ++d) {
				String idlt=dd.sectionOf(d>0).getID();
				List<AccChoice> lst=acm.get(idlt);
				// A section with no own entry falls back to the shared choices stored under the
				// empty key.
				if (lst==null)
					lst=acm.get("");
				List<AccChoice> matching=new ArrayList<>();
label1:
				for (int l=0; ; ++l) {
					// With no list at all, a norm scheme stops resolving when the map holds other
					// entries; otherwise matching stays empty and the slot loses its choices.
					if (lst==null) {
						if (kd==Sk.norm && !acm.isEmpty())
							matching=null;
						break label1;
					}
					// An empty list, as put below when nothing could be offered, ends resolution
					// without asking again.
					if (lst.isEmpty()) {
						matching=null;
						break label1;
					}
					matching.addAll(
						lst.stream().filter(a->
							kd.match.test(dd,a)).collect(Collectors.toList())
					);
					// Non-norm kinds whose section list matched nothing try the shared "" list
					// once (l becomes 1); norm stops after the first list.
					if (l>0 || kd==Sk.norm || !matching.isEmpty())
						break label1;
					lst=acm.get("");
				}
				if (matching==null) {
					break label;
				} else if (matching.isEmpty()) {
					dd.m_accs.clear();
					break;
				} else if (d>0) {
					final List<AccChoice> found=matching;
					// The second section keeps only choices whose id also matched it; each matched
					// entry is removed from found so duplicate ids pair off one to one.
					for (int k=0; k<dd.m_accs.size(); ++k) {
						final AccChoice acc=dd.m_accs.get(k);
						OptionalInt ri=IntStream.range(0,found.size()).filter(z->found.get(z).m_id.equals(acc.m_id)).findFirst();
						if (ri.isPresent())
							matching.remove(ri.getAsInt());
						else
							dd.m_accs.remove(k--);
					}
				} else {
					for (AccChoice a : matching)
						dd.m_accs.add(new AccChoice(a));
				}
				if (dd.m_accs.isEmpty())
					break;
			}
			// nothing matched on the first pass: let the user choose, then try once more
			if (i==0 && dd.m_accs.isEmpty()) {
				String idlt=dd.sectionOf(d>0).getID();
				int cz=dd.schemeIndex;
				RealPoint sz=dd.m_size;
				if (!p.shown) {
					Scheme type=macro.m_type;
					if (Utils.toStream(repo.iterateMatches(new KeyHA(cz)))
						.anyMatch(ha->new KeyAS(ha.id(),id).exists(repo) && accessoryFits(repo,ha.id(),type,sz))) {
						RealPoint ms=null;
						// sq offers the slot's size and tc a square of its width; norm passes
						// null, which store receives as true.
						switch (macro.m_type.kind()) {
						case sq:
							ms=new RealPoint(sz);
							break;
						case tc:
							ms=new RealPoint(sz.x,sz.x);
							break;
						default:
							break;
						}
						SingleDialog sd=new SingleDialog<>(p.getOwner(),res.getString("choice"));
						ChoiceState cs=new ChoiceState();
						cs.archive=repo;
						cs.schemeIndex=cz;
						cs.key=id;
						cs.m_idSection=idlt;
						cs.m_type=macro.m_type;
						cs.m_flag=macro.m_flag;
						cs.m_size=ms;
						cs.title=macro.describe();
						cs.fill(acm);
						sd.setPanel(cs);
						// Result 1 stores the user's picks into acm for the retry; result 12 sets
						// p.shown so no further dialogs open; other results leave acm unchanged.
						switch (sd.showDialog()) {
						case 1:
							cs.store(acm,ms==null);
							break;
						case 12:
							p.shown=true;
							break;
						default:
							break;
						}
					} else if (macro.m_type.kind()!=Sk.sq) {
						// An empty shared list makes the retry meet the empty-list case and stop,
						// for sections without their own entry.
						acm.put("",new ArrayList<>());
					}
				}
			} else
				break label;
		}
	}
	/**
	 * Choices are cached per id and scheme index in accHash; the AccSubChoices is put back at the
	 * end so a newly created one is kept.
	 */
	static void addAccessories(
		short tq,
		ProgressDialog pd,
		CompsArchive repo,
		SchemeArchive archive,
		AccChoices accHash,
		String id,
		ArrayList<SchemeSlot> slots
	) {
		AccSubChoices asc;
		if ((asc=accHash.get(id))==null)
			asc=new AccSubChoices();
		for (SchemeSlot dd : slots) {
			HashMap<String, List<AccChoice>> acm;
			if ((acm=asc.map(dd.schemeIndex))==null)
				acm=new HashMap<>();
			resolveChoices(pd,repo,archive,acm,id,dd);
			if (!acm.isEmpty())
				asc.adjustSize(acm,dd.schemeIndex);
		}
		// Slots still without choices after resolving are dropped from the caller's list.
		slots.removeIf(dd->dd.m_accs.isEmpty());
		for (SchemeSlot dd : slots) {
			Schemes macro;
			macro=archive.getScheme(dd.schemeIndex);
			for (AccChoice a : dd.m_accs) {
				if (a.m_id.isEmpty())
					continue;
				KeyA key;
				// Missing accessories are reported and skipped; the rest of the slot still
				// proceeds.
				if ((key=(KeyA)new KeyA(a.m_id).locate(repo))==null) {
					ArchiveIf.reportMissed(
						ArchiveIf.Missed.missedAccessory,
						a.m_id
					);
					continue;
				}

				AccIdx accIndex=new AccIdx(
					a.m_id,
					dd.m_flag==flagSecond ? tq : (short)-1,
					(short)(dd.quantity==0 ? a.m_howmany : dd.quantity),
					key.m_appl,
					macro.m_detrazione,
					dd.variant,
					macro.m_icon,
					pd.m_finish
				);
				switch (dd.m_flag) {
				case flagThird:
					dd.accIndexes.add(accIndex);
					break;
				default:
					dd.mainSection.getAccIdxs().add(accIndex);
					break;
				}
			}
		}
		accHash.put(id,asc);
	}

	static final class SchemeSlot {
		byte variant;
		int quantity;
		int schemeIndex;
		Section mainSection;
		Section otherSection;
		byte m_flag;
		List<AccIdx> accIndexes;
		RealPoint m_size;
		List<AccChoice> m_accs = new ArrayList<>();
		SchemeSlot(
			int schemeIndex,
			Section mainSection,
			int quantity,
			Section otherSection,
			byte flag,
			byte variant,
			RealPoint size
		) {
			this(schemeIndex, mainSection, quantity, otherSection, flag, variant);
			// Only this constructor sets m_size; it stays null when any other constructor is used.
			m_size=new RealPoint(size);
		}
		SchemeSlot(
			int schemeIndex,
			Section mainSection,
			int quantity,
			Section otherSection,
			byte flag,
			byte variant
		) {
			m_flag = flag;
			this.variant = variant;
			this.quantity = quantity;
			this.schemeIndex = schemeIndex;
			this.mainSection = mainSection;
			this.otherSection = otherSection;
		}
		SchemeSlot(
			int schemeIndex,
			Section mainSection,
			int quantity,
			List<AccIdx> accIdxs,
			byte variant
		) {
			this.variant = variant;
			this.quantity = quantity;
			this.schemeIndex = schemeIndex;
			this.mainSection = mainSection;
			accIndexes = accIdxs;
			// Passing a list makes the slot flagThird, so addAccessories puts its AccIdx entries
			// into that list; otherSection stays null.
			m_flag = (byte)(accIndexes == null ? 0 : flagThird);
		}
		SchemeSlot(
			int schemeIndex,
			Section mainSection,
			int quantity,
			Section otherSection,
			byte flag
		) {
			this(schemeIndex, mainSection, quantity, otherSection, flag, (byte) 0);
		}
		final Section sectionOf(boolean second) {
			if (second)
				return otherSection;
			else
				return mainSection;
		}
	}
}
