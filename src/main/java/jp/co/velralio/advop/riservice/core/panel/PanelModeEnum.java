/*
 * Defines five panel modes as typed constants, each pairing a name with the same int code that
 * PanelData uses. The constructor passes its name to Const.getConst, which finds the PDATA_ field
 * of that name by reflection, so "HVGA" yields 0x100. VALUES is built from the constants, and both
 * valueOf methods look up a mode in it by code or by name.
 */
package jp.co.velralio.advop.riservice.core.panel;

import java.util.List;

import jp.co.velralio.advop.riservice.util.Causable;
import jp.co.velralio.advop.riservice.util.IntEnum;

public final class PanelModeEnum extends IntEnum {

	private static final class Const {

		private static final String PDATA_HEADER = "PDATA_";

		private static final int PDATA_4LINE = 0x10;

		private static final int PDATA_uWVGA = 0x40;

		private static final int PDATA_HVGA = 0x100;

		private static final int PDATA_WVGA = 0x10000;

		private static final int PDATA_SVGA = 0x100000;

		// Reads the PDATA_ constant matching the given mode name by reflection
		private static int getConst(String key) {
			// A name with no PDATA_ field, such as "VGA", fails here. The stack trace is printed
			// and a Causable.RuntimeException is thrown, and during static initialization that
			// stops the class from loading.
			try {
				return Const.class.getDeclaredField(PDATA_HEADER + key).getInt(
						null);
			} catch (Throwable e) {
				e.printStackTrace();
				throw new Causable.RuntimeException(e);
			}
		}

	}

	public static final PanelModeEnum LINE4 = new PanelModeEnum(
			"4LINE");
	public static final PanelModeEnum uWVGA = new PanelModeEnum(
			"uWVGA");
	public static final PanelModeEnum HVGA = new PanelModeEnum(
			"HVGA");
	public static final PanelModeEnum WVGA = new PanelModeEnum(
			"WVGA");
	public static final PanelModeEnum SVGA = new PanelModeEnum(
			"SVGA");

	/**
	 * This field is declared after the five constants, so static initialization in textual order
	 * has already built them when freezeEnum runs.
	 */
	public static final List VALUES = freezeEnum(PanelModeEnum.class);

	/**
	 * The constructor is private, so the five constants above are the only instances.
	 */
	private PanelModeEnum(String key) {
		super(key, Const.getConst(key));
	}

	public static PanelModeEnum valueOf(int i) {
		return (PanelModeEnum) getValueOf(i, VALUES);
	}

	public static PanelModeEnum valueOf(String s) {
		return (PanelModeEnum) getValueOf(s, VALUES);
	}

	public final List family() {
		return VALUES;
	}

	public String toString() {
		return name;
	}

}
