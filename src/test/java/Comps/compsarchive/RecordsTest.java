/*
 * Saves archive records to a file node and reads them back, to check that their fields survive.
 * saveAndRead writes under a chosen storage version and reads under 44. Section, accessory,
 * position and certificate records are checked field by field. A series record is also saved as
 * version 36 and with a description, to check the static bDummy flag through which reading asks
 * for a migration.
 */
package Comps.compsarchive;

import static org.junit.jupiter.api.Assertions.*;

import Comps.ArchiveIf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageFactory;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordsTest {
	@TempDir
	Path dir;

	/**
	 * The record is saved under the given version. The version is set back to 44 before reading,
	 * so an older format is read by the current code, and the result is cast to whatever type the
	 * caller expects.
	 */
	private <T> T saveAndRead(Object record, int version) throws Exception {
		StorageFactory.setVersion(version);
		ConfigNode node = new StorageFactory.Provider(StorageFactory.FactoryType.file, dir.toString(), null).open(null, true, 0, null).getNode("rec");
		node.save(record);
		// The storage version is static, so it is restored before reading and is left at 44 for
		// later tests.
		StorageFactory.setVersion(44);
		return node.read();
	}

	@Test
	void sectionAndAccessoryRecordsKeepTheirFields() throws Exception {
		RecordSection rs = new RecordSection();
		rs.m_termico = true;
		rs.m_flagAcc.set(3);
		// Commercial values are held by kind and then by index. getCommercial(2, KgT) reads back
		// the same cell.
		rs.m_commercials[RecordSection.Commercials.KgT.ordinal()][2] = 7.5;
		rs.m_differents.add(1.5);
		rs.m_orientation = RecordSection.Orientation.o90;
		rs.m_mat = KeyP.Material.wood;
		RecordSection s = saveAndRead(rs, 44);
		assertTrue(s.m_termico && s.m_flagAcc.get(3));
		assertEquals(7.5, s.getCommercial(2, RecordSection.Commercials.KgT));
		assertEquals(List.of(1.5), s.m_differents);
		assertEquals(RecordSection.Orientation.o90, s.m_orientation);
		assertEquals(KeyP.Material.wood, s.m_mat);

		RecordAccessory ra = new RecordAccessory();
		ra.m_price[1] = 3;
		ra.m_tipoPrezzo = RecordAccessory.TipoPrezzo.kg;
		RecordAccessory.Range range = new RecordAccessory.Range();
		range.m_son = "AX1";
		range.m_howMany = 2;
		range.m_lTo = range.m_hTo = 1000;
		ra.m_ranges.add(range);
		RecordAccessory a = saveAndRead(ra, 44);
		assertEquals(3, a.m_price[1]);
		assertEquals(RecordAccessory.TipoPrezzo.kg, a.m_tipoPrezzo);
		// The range runs up to 1000 in both directions. The point (500, 800) is inside it, and
		// (1200, 800) is outside it in the first coordinate.
		assertEquals(List.of("AX1"), VariableItem.filterByPoint(a.m_ranges, new RealPoint(500, 800)).map(r -> r.m_son).collect(Collectors.toList()));
		assertEquals(0, VariableItem.filterByPoint(a.m_ranges, new RealPoint(1200, 800)).count());
	}

	@Test
	void positionsAndCertificatesKeepTheirFields() throws Exception {
		RecordAccSeries ras = new RecordAccSeries();
		Position dep = new Position();
		dep.m_son = "AX2";
		dep.m_qStart = ArchiveIf.Quote.Qt2;
		PosDetails work = new PosDetails();
		work.m_work = "W1";
		work.m_excluded.add("P1");
		dep.m_works.add(work);
		ras.m_dependents.add(dep);
		RecordAccSeries r = saveAndRead(ras, 44);
		Position p = r.m_dependents.get(0);
		assertEquals("AX2", p.m_son);
		assertEquals(ArchiveIf.Quote.Qt2, p.m_qStart);
		// The work excludes only the profiles listed for it.
		assertTrue(p.m_works.get(0).excludes("P1") && !p.m_works.get(0).excludes("P2"));

		RecordCE rc = new RecordCE();
		Itt itt = new Itt();
		itt.m_code = "C1";
		rc.m_itt.add(itt);
		rc.m_width = 1200;
		RecordCE c = saveAndRead(rc, 44);
		assertEquals("C1", c.m_itt.get(0).m_code);
		assertEquals(1200, c.m_width);
	}

	@Test
	void seriesReadFromOlderArchivesAskForMigration() throws Exception {
		// bDummy is static, so it is cleared before the test and cleared again at the end, or
		// other tests would see a leftover value.
		RecordSeries.bDummy = 0;
		RecordSeries rs = new RecordSeries();
		rs.m_values[RecordSeries.Values.hS2_3.ordinal()] = 12;
		RecordSeries.Range range = new RecordSeries.Range();
		range.m_hcr = 250;
		rs.m_ranges.add(range);
		RecordSeries s = saveAndRead(rs, 44);
		// A current-version record with no description asks for nothing, and the flag stays 0.
		assertEquals(0, RecordSeries.bDummy);
		assertEquals(12, s.getValue(RecordSeries.Values.hS2_3));
		assertEquals(250, s.m_ranges.get(0).m_hcr);
		// before version 37 the hS2_3 value belonged to the series and must move to its uses
		saveAndRead(rs, 36);
		assertEquals(-1, RecordSeries.bDummy);
		// a description kept in the record goes to the translations
		rs.dummy = "Serie";
		saveAndRead(rs, 44);
		assertEquals(1, RecordSeries.bDummy);
		RecordSeries.bDummy = 0;
	}
}
