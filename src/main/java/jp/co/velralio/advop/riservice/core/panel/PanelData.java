/*
 * Holds the constants that describe each display panel mode, plus one shared map. Each mode code
 * is a distinct single bit, from LINE4 at 0x10 up to SVGA at 0x100000, and each mode has a pixel
 * width, height and banner height. COLOR sits on a higher bit and MONO is zero. The PM_ strings
 * name the modes, and PANELMODE_HEADER is a prefix for them. xletInfoHashMap is one static
 * synchronized map, shared by every user of the class.
 */
package jp.co.velralio.advop.riservice.core.panel;

import android.view.Window;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PanelData {

	public static final int LINE4 = 0x10;
	public static final int LINE4_WIDTH = 168;
	public static final int LINE4_HEIGHT = 64;
	public static final int LINE4_BANNER_HEIGHT = 16;
	public static final int HVGA = 0x100;
	public static final int HVGA_WIDTH = 640;
	public static final int HVGA_HEIGHT = 240;
	public static final int HVGA_BANNER_HEIGHT = 14;

	public static final int DEF_OFFSET_Y = 0;
	public static final int HVGA_OFFSET_Y = 14;

	public static final int uWVGA = 0x40;
	public static final int uWVGA_WIDTH = 480;
	public static final int uWVGA_HEIGHT = 272;
	public static final int uWVGA_BANNER_HEIGHT = 16;

	public static final int BANNER_AREA_Y = 36;

	public static final int DEF_OFFSET_X = 0;

	public static final int TASK_WIDTH = 40;

	public static final String PM_4LINE = "4LINE";
	public static final String PANELMODE_HEADER = "PM_";
	public static final String PM_uWVGA = "uWVGA";
	public static final String PM_HVGA = "HVGA";
	public static final String PM_WVGA = "WVGA";
	public static final String PM_VGA = "VGA";
	public static final String PM_SVGA = "SVGA";

	public static final int WVGA = 0x10000;

	public static final int WVGA_WIDTH = 800;

	public static final int WVGA_HEIGHT = 480;

	public static final int WVGA_BANNER_HEIGHT = 36;

	public static final int VGA = 0x1000;

	public static final int VGA_WIDTH = 640;

	public static final int VGA_HEIGHT = 480;

	public static final int VGA_BANNER_HEIGHT = 36;

	public static final int SVGA = 0x100000;

	public static final int SVGA_WIDTH = 800;

	public static final int SVGA_HEIGHT = 600;

	public static final int SVGA_BANNER_HEIGHT = 36;

	/**
	 * The bit 0x10000000 overlaps no mode code, so one int can hold both a mode and the color
	 * flag; MONO means that bit is absent.
	 */
	public static final int COLOR = 0x10000000;

	public static final int MONO = 0;
	/**
	 * Single calls on a Collections.synchronizedMap are synchronized, but iteration over its key
	 * set needs the caller to hold the map's lock.
	 */
	public static Map xletInfoHashMap = Collections
			.synchronizedMap(new HashMap());

	/**
	 * The vector is cleared before it is converted, so the result is always a zero-length Window
	 * array.
	 */
	public static Window[] getHiLightWindow() {
		Vector<Window> bhlw = new Vector<Window>();
		xletInfoHashMap.keySet().iterator();

		bhlw.removeAllElements();

		return (Window[]) bhlw.toArray(new Window[bhlw.size()]);
	}

}
