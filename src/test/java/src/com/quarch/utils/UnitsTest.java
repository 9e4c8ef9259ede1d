/*
 * Checks unit handling in this package: ScalableUnits choosing prefixes in steps of a thousand,
 * its list of unit formats and their decimals, TimeUnits lookup by code or name, and DataSize
 * conversion in both directions with powers of 1024.
 */
package src.com.quarch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class UnitsTest {

	@Test
	void scalableUnitsStepByThousands() {
		ScalableUnits mv = new ScalableUnits("mV");
		// An integer argument counts thousands from the base: mV, then V (1), then kV (2).
		assertEquals("mV", mv.getUnitsStringFor(0));
		assertEquals("V", mv.getUnitsStringFor(1));
		assertEquals("kV", mv.getUnitsStringFor(2));
		// the Y axis passes its nice-scale factor
		assertEquals("W", new ScalableUnits("uW").getUnitsStringFor(1E06));
		// a forced base takes no prefix from its first letter
		ScalableUnits forced = new ScalableUnits("mins");
		forced.forceBaseUnits("mins");
		// A forced base keeps the full "mins", so one step up prefixes it: "kmins".
		assertEquals("kmins", forced.getUnitsStringFor(1));
	}

	@Test
	void unitsListFollowsMaxDivisorAndFormats() {
		// A maximum divisor of 1E06 from uS gives uS, mS and S: three entries.
		ArrayList<UnitsFormatRecord> list = new ScalableUnits("uS", 1E06).getUnitsList();
		assertEquals(3, list.size());
		assertEquals("mS", list.get(1).units);
		// The mS entry divides by a thousand and shows three decimals, so 1500 becomes 1.500. The
		// base entry shows 1500 with none.
		assertEquals("1.500", list.get(1).format(1500));
		assertEquals("1500", list.get(0).format(1500));
		// The copy made with true formats the base unit with three decimals.
		assertEquals("1500.000", new ScalableUnits(new ScalableUnits("uS", 1E06), true).getUnitsList().get(0).format(1500));

		ScalableUnits noPrefix = new ScalableUnits("uS", 1E06);
		noPrefix.setUsePrefixStr(false);
		// With prefixes turned off, only the base unit is listed.
		assertEquals(1, noPrefix.getUnitsList().size());
	}

	@Test
	void timeUnitsCodesRoundTrip() {
		for (TimeUnits units : TimeUnits.values()) {
			assertEquals(units, TimeUnits.getByCode(units.getCode()));
			// getByCode accepts both the code, such as "mS", and the enum constant's name.
			assertEquals(units, TimeUnits.getByCode(units.toString()));
		}
		assertEquals("mS", TimeUnits.MILLISECONDS.getCode());
		assertEquals(1000000L, TimeUnits.SECONDS.getUsOrder());
		assertNull(TimeUnits.getByCode("hours"));
	}

	@Test
	void dataSizeBothWays() {
		DataSize size = new DataSize(268435456L);
		// 268435456 bytes = 256 * 1024 * 1024 gives "256" and "MB", and getRawValue converts them
		// back.
		assertEquals("256 MB", size.valueStr + size.units);
		assertEquals(268435456L, (long) DataSize.getRawValue(Integer.parseInt(size.valueStr), size.units));
		assertEquals(2048L * 1024 * 1024, (long) DataSize.getRawValue(2, "GB"));

		DataSize free = new DataSize(1610612736L);
		// 1610612736 bytes = 1.5 * 1024^3 gives a one-decimal value.
		assertEquals("1.5 GB", free.valueStr + free.units);
		DataSize small = new DataSize(500);
		assertEquals("500 B", small.valueStr + small.units);
	}
}
