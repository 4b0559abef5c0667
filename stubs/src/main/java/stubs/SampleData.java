package stubs;

import BestFit.CropperParams;

import Comps.ArchiveIf;
import Comps.Scheme.AccChoice;
import Comps.Scheme.AccChoices;
import Comps.Scheme.AccSubChoices;
import Comps.Discount.Discount;
import Comps.Discount.DiscountAccessory;
import Comps.Discount.DiscountSection;
import Comps.Scheme.Rules;
import Comps.Scheme.RulesN;
import Comps.Scheme.SchemeArchive;
import Comps.Scheme.Schemes;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsArchive.Idxs;
import Comps.compsarchive.CompsArchive.Sets;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.KeyAH;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyCE;
import Comps.compsarchive.KeyCEST;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPS;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.KeyY;
import Comps.compsarchive.Position;
import Comps.compsarchive.RecordAF;
import Comps.compsarchive.RecordAccSeries;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.RecordCE;
import Comps.compsarchive.RecordFinish;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordSeries;
import Comps.compsarchive.RecordUse;

import com.beldenex.db.Database;
import com.beldenex.db.KeyEx;
import com.beldenex.db.Record;
import com.beldenex.db.RecordSet;
import com.beldenex.db.Translatable;
import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.DtdXmlReader;
import com.mirivia.storage.StorageFactory;
import com.mirivia.utils.ParamMap;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the components editor, the other program (not in this code) that makes the
 * components archive and the rules. With the program's own classes it writes a small sample data
 * folder: cfg/Db and cfg/Db.demo (one series "Serie 60" with its profiles, uses, a finish,
 * accessories and glass with prices in price list 0, Italian texts), cfg/rules (hinges, handle
 * and second-sash lock on a rectangular casement of one or two sashes), cfg/cfg.xml (thermal
 * data), cfg/WinAid.xml, cfg/default.vs, cfg/default.va, cfg/croppers.cfg, the accessory choices
 * of the series (SoluzioniA/Serie 60, as a lot loads them) and the empty folders the program
 * uses. Passwords in cfg/WinAid.xml: user "utente", admin "admin".
 * Usage: java stubs.SampleData target-folder
 */
public final class SampleData {

	public static final String USER_PASSWORD = "utente";
	public static final String ADMIN_PASSWORD = "admin";

	static final String SYSTEM = "ALU", SERIES = "ALU60", FINISH = "RAL9010";
	static final String HINGE = "ALUH100", HANDLE = "ALUH200", LOCK2 = "ALUH300", GLASS24 = "ALUV424", GLASS20 = "ALUV420";

	private SampleData() {}

	public static void main(String[] args) throws Exception {
		write(new File(args[0]));
		System.out.println("Dati di esempio scritti in " + new File(args[0]).getAbsolutePath());
	}

	/**
	 * Writes the sample data folder, replacing the files of an earlier run.
	 */
	public static void write(File folder) throws Exception {
		StorageFactory.setVersion(44);
		// the program's own store for cfg: no cipher, no compression
		ConfigNode root = StorageFactory.create(null, false, 0, null).getNode(folder.getAbsolutePath());
		for (String name : new String[] {"cfg", "Tipologia", "Commessa", "SoluzioniC", "SoluzioniP", "SoluzioniA", "Img"})
			root.getChild(name).mkdir();
		ConfigNode cfg = root.getChild("cfg");
		writeArchive(cfg);
		cfg.getChild("rules").save(rules());
		cfg.getChild("default.vs").save(sectionDiscounts());
		cfg.getChild("default.va").save(accessoryDiscounts());
		cfg.getChild("croppers.cfg").save(croppers());
		root.getChild("SoluzioniA").getChild("Serie 60").save(choices());
		ParamMap common = new ParamMap();
		common.put("PasswordU", Utils.sha1(USER_PASSWORD));
		common.put("PasswordA", Utils.sha1(ADMIN_PASSWORD));
		common.save(cfg.getChild("WinAid.xml"));
		DtdXmlReader.write(thermalData(), cfg.getChild("cfg.xml"), "http://java.sun.com/dtd/termic.dtd", true);
	}

	/**
	 * Db and Db.demo hold the same archive, compressed and not enciphered, as openArchive reads
	 * them first.
	 */
	static void writeArchive(ConfigNode cfg) throws Exception {
		StorageFactory archives = StorageFactory.create(null, true, 0, null);
		ConfigNode db = archives.getNode(CompsArchive.dbFilePath(cfg.description()));
		ConfigNode demo = archives.getNode(cfg.description() + "/Db.demo");
		if (db.exists())
			db.delete(false);
		// a missing node gives a new archive with the default classes
		CompsArchive ar = (CompsArchive) CompsArchive.open(db);
		try {
			fill(ar);
			db.save(ar);
			demo.save(ar);
		} finally {
			ar.release();
		}
	}

	static void fill(CompsArchive ar) throws ReflectiveOperationException {
		KeyY system = new KeyY();
		system.setId(SYSTEM);
		set(system, KeyY.class, "m_name", "Alluminio");
		ar.insert(Idxs.Systems, system);

		RecordSeries rs = new RecordSeries();
		rs.m_system = "Alluminio";
		rs.m_values[RecordSeries.Values.uf.ordinal()] = 2.6;
		// room left for the gaskets once glass and glazing bead are in
		rs.m_values[RecordSeries.Values.minGapFV.ordinal()] = 3;
		rs.m_values[RecordSeries.Values.maxGapFV.ordinal()] = 6;
		put(ar, Idxs.Series, new KeyS(SERIES), Sets.seriesSet, rs, "Serie 60");

		RecordFinish rf = new RecordFinish();
		rf.m_priceKg[0] = 1.90;
		rf.m_pricePerEst[0] = 4.50;
		rf.m_priceSupVis[0] = 22.00;
		KeyF kf = new KeyF(FINISH);
		kf.m_rgb = new Color(241, 240, 234);
		put(ar, Idxs.Finish, kf, Sets.finishSet, rf, "Bianco RAL 9010");

		// the lower side of the frame takes the L profile, the others the Z one
		profile(ar, "6001", "Telaio Z 60", ArchiveIf.Shape.Z, ArchiveIf.Sof.antaSormonto, 38, 1.32, 0.42, 0.060,
			uses(ArchiveIf.Use.Frame, use(RecordUse.Values.alaBattuta, 22, RecordUse.Values.alaVetro, 20, RecordUse.Values.quotaTubolare, 40, RecordUse.Values.giocoProfilo, 4)));
		profile(ar, "6002", "Telaio L 60", ArchiveIf.Shape.L, ArchiveIf.Sof.antaSormonto, 38, 1.18, 0.36, 0.055,
			uses(ArchiveIf.Use.Frame, use(RecordUse.Values.alaBattuta, 22, RecordUse.Values.alaVetro, 20, RecordUse.Values.quotaTubolare, 40, RecordUse.Values.giocoProfilo, 4)));
		profile(ar, "6010", "Anta 60", ArchiveIf.Shape.Z, ArchiveIf.Sof.antaSormonto, 38, 1.45, 0.46, 0.070,
			uses(ArchiveIf.Use.Sash, use(RecordUse.Values.alaBattuta, 8, RecordUse.Values.alaVetro, 20, RecordUse.Values.quotaTubolare, 48, RecordUse.Values.giocoProfilo, 4)));
		// meeting stile of the second sash
		profile(ar, "6011", "Anta riporto 60", ArchiveIf.Shape.T, ArchiveIf.Sof.antaSormonto, 38, 1.72, 0.52, 0.080,
			uses(ArchiveIf.Use.RiportoT, use(RecordUse.Values.alaBattuta, 8, RecordUse.Values.alaVetro, 20, RecordUse.Values.quotaTubolare, 48, RecordUse.Values.spostCentrale, 24, RecordUse.Values.giocoProfilo, 4)));
		RecordUse mullion = use(RecordUse.Values.alaBattuta, 22, RecordUse.Values.alaVetro, 20, RecordUse.Values.quotaTubolare, 30, RecordUse.Values.giocoProfilo, 4);
		profile(ar, "6020", "Montante 60", ArchiveIf.Shape.T, ArchiveIf.Sof.antaNo, 38, 1.58, 0.44, 0.072,
			uses(ArchiveIf.Use.Mullion, mullion, ArchiveIf.Use.Transom, mullion));
		// the counterframe a window may be given (Controtelaio), looked up with every criterion: shape T;
		// a 30 mm tube, the frame set 10 mm past it
		profile(ar, "6040", "Controtelaio 60", ArchiveIf.Shape.T, ArchiveIf.Sof.antaNo, 0, 0.95, 0.30, 0.020,
			uses(ArchiveIf.Use.CounterFrame, use(RecordUse.Values.quotaTubolare, 30, RecordUse.Values.quotaCv1, 10, RecordUse.Values.quotaCv2, 10)));
		profile(ar, "6030", "Fermavetro 10", ArchiveIf.Shape.T, ArchiveIf.Sof.antaNo, 10, 0.21, 0.09, 0.014,
			uses(ArchiveIf.Use.GlazingBead, use(RecordUse.Values.alaVetro, 10, RecordUse.Values.giocoProfilo, 1)));
		profile(ar, "6034", "Fermavetro 14", ArchiveIf.Shape.T, ArchiveIf.Sof.antaNo, 14, 0.26, 0.11, 0.016,
			uses(ArchiveIf.Use.GlazingBead, use(RecordUse.Values.alaVetro, 14, RecordUse.Values.giocoProfilo, 1)));

		// hardware placed by the rules: candidates of schemes 0, 1 and 2
		RecordAccessory ra = hardware(6.40, 0.12, 0.50);
		accessory(ar, HINGE, "Cerniera anta 60", KeyA.AccType.Automatico, KeyA.UM.pezzo, 0, ra, repeated(100, 150));
		ar.insert(Idxs.AH, new KeyAH(HINGE, 0));
		ra = hardware(18.50, 0.35, 1.20);
		accessory(ar, HANDLE, "Cremonese con maniglia", KeyA.AccType.Automatico, KeyA.UM.pezzo, 0, ra, centred());
		ar.insert(Idxs.AH, new KeyAH(HANDLE, 1));
		RecordAF raf = new RecordAF();
		raf.m_IDF = "H200B";
		raf.m_price[0] = 21.00;
		put(ar, Idxs.AF, new KeyAF(HANDLE, FINISH), Sets.afSet, raf, "Cremonese con maniglia bianca");
		ra = hardware(9.20, 0.20, 0.80);
		accessory(ar, LOCK2, "Chiusura anta secondaria", KeyA.AccType.Automatico, KeyA.UM.pezzo, 0, ra, centred());
		ar.insert(Idxs.AH, new KeyAH(LOCK2, 2));

		// glass, chosen in the solution: priced by area, billed in steps of 60 mm, at least 0.28 m²
		accessory(ar, GLASS24, "Vetrocamera 4/16/4", KeyA.AccType.Vetratura, KeyA.UM.mq, 24, glass(38.00, 1.1, 32), new Position());
		accessory(ar, GLASS20, "Vetrocamera 4/12/4", KeyA.AccType.Vetratura, KeyA.UM.mq, 20, glass(34.00, 1.3, 30), new Position());

		// the CE marking of the series for the template saved as Tipologia/Finestra, up to 3000 x 3000
		RecordCE rce = new RecordCE();
		rce.m_width = rce.m_height = 3000;
		rce.m_year = "2024";
		rce.m_norm = 1;
		put(ar, Idxs.CE, new KeyCE("CE60"), Sets.ceSet, rce, "Finestra Serie 60\nFinestra a battente");
		KeyCEST cest = new KeyCEST(SERIES, "Finestra");
		cest.tag = "CE60";
		ar.insert(Idxs.CEST, cest);
		ar.insert(Idxs.Nor, new KeyR(1, "EN 14351-1"));
	}

	/**
	 * A profile of the series, priced per kg in price list 0, for windows of Normal kind.
	 */
	static void profile(CompsArchive ar, String code, String text, ArchiveIf.Shape shape, ArchiveIf.Sof sof, double glazing,
			double kgm, double perimeter, double visible, Object[] uses) {
		String id = SYSTEM + code;
		KeyP kp = new KeyP(id);
		kp.m_shape = shape;
		kp.m_style = ArchiveIf.Style.normal;
		kp.m_sashOnFrame = sof;
		kp.m_way = ArchiveIf.Way.anyWay;
		kp.m_tubol = ArchiveIf.Tubol.normale;
		kp.m_accoppiato = KeyP.Composite.No;
		kp.m_tickness = glazing;
		kp.flags.set(ArchiveIf.Kind.Normal.ordinal());
		RecordSection rs = new RecordSection();
		boolean bead = uses[0] == ArchiveIf.Use.GlazingBead;
		rs.m_termico = !bead;
		// priced per kg; the section area (mm²) follows from the weight of aluminium
		rs.m_tipoPrezzo = 1;
		rs.m_peso = kgm;
		rs.m_sezione = Math.round(kgm / 0.0027);
		rs.m_perimetroTotale = perimeter;
		rs.m_superfVista = visible;
		rs.m_minScrap = bead ? 300 : 500;
		Arrays.fill(rs.m_commercials[RecordSection.Commercials.barLen.ordinal()], 6500);
		rs.m_commercials[RecordSection.Commercials.Kg.ordinal()][0] = 8.90;
		rs.m_commercials[RecordSection.Commercials.KgT.ordinal()][0] = 10.40;
		rs.m_commercials[RecordSection.Commercials.Ml.ordinal()][0] = Math.round(kgm * 1040) / 100.;
		put(ar, Idxs.Sections, kp, Sets.sectionsSet, rs, text);
		ar.insert(Idxs.PS, new KeyPS(id, SERIES));
		for (int i = 0; i < uses.length; i += 2)
			put(ar, Idxs.Use, new KeyU(id, (ArchiveIf.Use) uses[i]), Sets.useSet, (RecordUse) uses[i + 1], null);
	}

	static Object[] uses(Object... useAndRecord) {
		return useAndRecord;
	}

	static RecordUse use(Object... valueAndMm) {
		RecordUse ru = new RecordUse();
		for (int i = 0; i < valueAndMm.length; i += 2)
			ru.m_values[((RecordUse.Values) valueAndMm[i]).ordinal()] = ((Number) valueAndMm[i + 1]).doubleValue();
		return ru;
	}

	static RecordAccessory hardware(double price, double kg, double assembly) {
		RecordAccessory ra = new RecordAccessory();
		ra.m_price[0] = price;
		ra.m_peso = kg;
		ra.m_montaggio = assembly;
		return ra;
	}

	static RecordAccessory glass(double price, double ug, int rw) {
		RecordAccessory ra = new RecordAccessory();
		ra.m_price[0] = price;
		ra.m_tipoPrezzo = RecordAccessory.TipoPrezzo.mq;
		ra.m_ug = ug;
		ra.m_rw = rw;
		ra.m_ctr = -4;
		ra.m_c = -1;
		ra.m_beV = new double[] {0.06, 0.08, 0.11};
		ra.m_multiploQ = 60;
		ra.m_minFatturazione = 0.28;
		ra.m_peso = 20;
		ra.m_rgb = new Color(200, 230, 240);
		return ra;
	}

	/**
	 * An accessory and its place in the series.
	 */
	static void accessory(CompsArchive ar, String code, String text, KeyA.AccType type, KeyA.UM um, double tickness, RecordAccessory ra,
			Position me) {
		put(ar, Idxs.Accs, new KeyA(code, type, KeyA.Appl.no, um, tickness, -1), Sets.accsSet, ra, text);
		RecordAccSeries ras = new RecordAccSeries();
		ras.m_me = me;
		put(ar, Idxs.AS, new KeyAS(code, SERIES), Sets.accSeriesSet, ras, null);
	}

	/**
	 * Pieces spread along the section, the first and last at the given margins (mm) from its ends.
	 */
	static Position repeated(double horizontal, double vertical) {
		Position p = new Position();
		p.m_xs = new double[] {horizontal, vertical};
		p.m_xe = new double[] {horizontal, vertical};
		return p;
	}

	static Position centred() throws ReflectiveOperationException {
		Position p = new Position();
		set(p, Position.class, "m_reference", Position.Reference.middle);
		return p;
	}

	/**
	 * Adds the record to its set, points the key at it, indexes the key and stores its text.
	 */
	static void put(CompsArchive ar, Idxs idx, KeyEx<Idxs, Sets> key, Sets set, Record r, String text) {
		RecordSet records;
		try {
			Field f = Database.class.getDeclaredField("recordSets");
			f.setAccessible(true);
			records = ((RecordSet[]) f.get(ar))[set.ordinal()];
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		records.add(r);
		key.setOffset(records.size() - 1);
		ar.insert(idx, key);
		if (text != null)
			ar.putTranslation(((Translatable) key).getTextKey(), text);
	}

	/**
	 * Schemes for casement windows and their rules. On the sash sides beside the frame, the side of
	 * the hinges gives the ids (1, 1) on the active sash and (-1, -1) on the second one; the handle
	 * side of a single sash gives (-1, 1) on the west and (1, -1) on the east; where two sashes meet
	 * the ids are (-1, 1) or (1, -1), the first one being the left sash.
	 */
	static SchemeArchive rules() throws ReflectiveOperationException {
		ArrayList<Schemes> schemes = new ArrayList<>();
		HashMap<String, List<Rules>> rules = new HashMap<>();
		schemes.add(scheme(0, "Cerniere", (byte) 3, Schemes.i_hinge));
		rules.put("Cerniere", new ArrayList<>(Arrays.asList(
			rule(1, Rules.side_e, RulesN.Sign.L_R, Rules.SectionP.primo, 2, 0),
			rule(Rules.side_w, 1, RulesN.Sign.L_R, Rules.SectionP.secondo, 2, 0),
			rule(1, Rules.side_e, RulesN.Sign.None, Rules.SectionP.primo, 2, 2),
			rule(Rules.side_w, 1, RulesN.Sign.None, Rules.SectionP.secondo, 2, 2))));
		schemes.add(scheme(1, "Maniglia", (byte) 1, Schemes.i_none));
		rules.put("Maniglia", new ArrayList<>(Arrays.asList(
			rule(Rules.side_w, 1, RulesN.Sign.Right, Rules.SectionP.secondo, 1, 1),
			rule(1, Rules.side_e, RulesN.Sign.Left, Rules.SectionP.primo, 1, 1),
			rule(1, 1, RulesN.Sign.Right, Rules.SectionP.secondo, 1, 2),
			rule(1, 1, RulesN.Sign.Left, Rules.SectionP.primo, 1, 2))));
		schemes.add(scheme(2, "Anta secondaria", (byte) 3, Schemes.i_none));
		rules.put("Anta secondaria", new ArrayList<>(Arrays.asList(
			rule(1, 1, RulesN.Sign.Right, Rules.SectionP.primo, 1, 2),
			rule(1, 1, RulesN.Sign.Left, Rules.SectionP.secondo, 1, 2))));
		ArrayList<ArrayList<Integer>> indexes = new ArrayList<>();
		for (Schemes.Scheme s : Schemes.Scheme.values())
			indexes.add(s == Schemes.Scheme.casement ? new ArrayList<>(Arrays.asList(0, 1, 2)) : new ArrayList<>());
		SchemeArchive sa = new SchemeArchive();
		set(sa, SchemeArchive.class, "schemes", schemes);
		set(sa, SchemeArchive.class, "rulesByName", rules);
		set(sa, SchemeArchive.class, "schemeIndexes", indexes);
		return sa;
	}

	static Schemes scheme(int idx, String name, byte closing, byte icon) {
		Schemes s = new Schemes();
		s.m_idx = idx;
		s.m_id = name;
		s.m_chiusura = closing;
		s.m_preCamera = 3;
		s.m_type = Schemes.Scheme.casement;
		s.m_icon = icon;
		s.m_regola = name;
		return s;
	}

	static RulesN rule(int x0, int x1, RulesN.Sign sign, Rules.SectionP section, int count, int sashes) {
		RulesN r = new RulesN();
		r.m_x = new short[] {(short) x0, (short) x1};
		r.m_sign = sign;
		r.m_section = section;
		r.m_num = (byte) count;
		r.m_nWings = (byte) sashes;
		r.m_pos = Rules.Presence.any;
		return r;
	}

	/**
	 * The choice the first build of a lot asks for each scheme of the series, for any section:
	 * hinge, handle and second-sash lock.
	 */
	static AccChoices choices() {
		AccSubChoices bySchemes = new AccSubChoices();
		for (String code : new String[] {HINGE, HANDLE, LOCK2}) {
			AccChoice c = new AccChoice();
			c.m_id = code;
			c.m_howmany = 1;
			// any slot size the choice form accepts (0.5 to 200 mm)
			c.m_size = new RealPoint(200, 0.5);
			HashMap<String, List<AccChoice>> bySection = new HashMap<>();
			bySection.put("", new ArrayList<>(Arrays.asList(c)));
			bySchemes.add(bySection);
		}
		AccChoices choices = new AccChoices();
		choices.put(SERIES, bySchemes);
		return choices;
	}

	static ArrayList<DiscountSection> sectionDiscounts() throws ReflectiveOperationException {
		DiscountSection ds = new DiscountSection();
		set(ds, Discount.class, "m_name", "Sconto profili Serie 60");
		set(ds, Discount.class, "m_vars", new double[] {-10, 0, 0});
		set(ds, DiscountSection.class, "m_ss", new ArrayList<>(Arrays.asList(SERIES)));
		return new ArrayList<>(Arrays.asList(ds));
	}

	static ArrayList<DiscountAccessory> accessoryDiscounts() throws ReflectiveOperationException {
		DiscountAccessory da = new DiscountAccessory();
		BitSet groups = new BitSet();
		groups.set(0);
		set(da, Discount.class, "m_name", "Sconto ferramenta");
		set(da, Discount.class, "m_vars", new double[] {-8, 0, 0});
		set(da, DiscountAccessory.class, "m_ss", SYSTEM);
		set(da, DiscountAccessory.class, "m_groups", groups);
		return new ArrayList<>(Arrays.asList(da));
	}

	static ArrayList<CropperParams> croppers() {
		CropperParams saw = new CropperParams();
		saw.m_name = "Troncatrice doppia testa";
		saw.label = "Default";
		CropperParams centre = new CropperParams();
		centre.m_name = "Centro di taglio";
		centre.label = "Elumatec";
		centre.m_bUseCrop = true;
		centre.m_scrap45 = 8;
		centre.m_scrap90 = 5;
		centre.m_minTrunc90 = 20;
		centre.m_minTrunc45 = 30;
		centre.m_maxTrunc = 300;
		return new ArrayList<>(Arrays.asList(saw, centre));
	}

	/**
	 * Shading, roller box and climate zone data (Uw limits in W/m²K), with a few towns.
	 */
	static Document thermalData() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) doc.appendChild(doc.createElement("Termico"));
		add(root, "Schermi", "descrizione", "Nessuna chiusura oscurante", "valore", "-0.2");
		add(root, "Schermi", "descrizione", "Tapparella in PVC", "valore", "0.15");
		add(root, "Schermi", "descrizione", "Tapparella in alluminio coibentato", "valore", "0.25");
		add(root, "Cassonetti", "descrizione", "Cassonetto non isolato", "valore", "2.5");
		add(root, "Cassonetti", "descrizione", "Cassonetto coibentato", "valore", "1.2");
		String[] zones = {"A", "B", "C", "D", "E", "F"};
		String[][] limits = {{"Requisiti 2015", "3.2", "3.2", "2.4", "2.0", "1.8", "1.5"}, {"Requisiti 2021", "3.0", "3.0", "2.0", "1.8", "1.4", "1.0"}};
		for (String[] l : limits) {
			Element code = add(root, "Codice", "nome", l[0]);
			for (int i = 0; i < zones.length; i++)
				add(code, "Zona", "nome", zones[i], "valore", l[i + 1]);
		}
		String[][] towns = {{"AG", "Lampedusa e Linosa", "A"}, {"PA", "Palermo", "B"}, {"NA", "Napoli", "C"}, {"RM", "Roma", "D"},
			{"MI", "Milano", "E"}, {"TO", "Torino", "E"}, {"BL", "Cortina d'Ampezzo", "F"}};
		for (String[] t : towns)
			add(root, "Comuni", "prov", t[0], "comune", t[1], "zona", t[2]);
		return doc;
	}

	static Element add(Element parent, String name, String... attributes) {
		Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
		for (int i = 0; i < attributes.length; i += 2)
			e.setAttribute(attributes[i], attributes[i + 1]);
		return e;
	}

	/**
	 * Sets a field the classes give no setter for, as the editor's forms do.
	 */
	static void set(Object o, Class<?> owner, String field, Object value) throws ReflectiveOperationException {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}
}
