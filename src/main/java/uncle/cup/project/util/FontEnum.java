/*
 * Asset file names of the fonts, passed to FontUtil when styling text views.
 */
package uncle.cup.project.util;

public class FontEnum {
	public static final String PROXIMANOVA_SEMIBOLD = "proximanova-semibold-webfont.ttf";
	public static final String VERAMONO_BOLD = "VeraMono-Bold.ttf";
	public static final String ARMATA_REGULAR = "Armata-Regular.otf";
}
