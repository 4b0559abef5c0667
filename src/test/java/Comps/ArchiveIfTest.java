package Comps;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ArchiveIfTest {
	@Test
	void everyUseAndKindHasAChoiceFilter() {
		for (ArchiveIf.Use use : ArchiveIf.Use.values())
			for (ArchiveIf.Kind kind : ArchiveIf.Kind.values())
				assertEquals(-1, use.getIndex(kind), use + " " + kind);
		assertEquals(40, ArchiveIf.Use.GlazingBead.getCode(ArchiveIf.Kind.Normal));
		assertEquals(43, ArchiveIf.Use.Skirting.getCode(ArchiveIf.Kind.Shutter));
		// uses without a code of their own share code 101, outside the rules' use flags
		assertEquals(101, ArchiveIf.Use.Frame.getCode(ArchiveIf.Kind.Normal));
	}
}
