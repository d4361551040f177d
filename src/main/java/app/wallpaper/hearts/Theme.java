/*
 * Maps color and theme names to drawable resource ids, stored in static fields that other code
 * reads after a select call. selectBackground sets only backgroundRes. selectHeartTheme sets
 * maskRes and overlayRes from the theme and pictureRes from the color, so the picture always
 * belongs to the same family as the mask chosen in that call. Each field holds 0 until its select
 * method runs, and a later call overwrites the earlier choice.
 */
package app.wallpaper.hearts;

import com.lanravo.livewallpaper.hearts.R;

public class Theme {
    public static int backgroundRes;

    public static int pictureRes;
    public static int maskRes;
    public static int overlayRes;

    /**
     * Matching is exact and case-sensitive against twelve names; anything else, such as "Aqua" or
     * "purple", falls back to bg1. A null color throws NullPointerException from equals.
     */
    public static void selectBackground(String color){
        if (color.equals("Purple")) {
            backgroundRes = R.drawable.bg2;
        } else if (color.equals("Peach")) {
            backgroundRes = R.drawable.bg3;
        } else if (color.equals("Black")) {
            backgroundRes = R.drawable.bg4;
        } else if (color.equals("Red")) {
            backgroundRes = R.drawable.bg5;
        } else if (color.equals("Green")) {
            backgroundRes = R.drawable.bg6;
        } else if (color.equals("Orange")) {
            backgroundRes = R.drawable.bg7;
        } else if (color.equals("Blue")) {
            backgroundRes = R.drawable.bg8;
        } else if (color.equals("Violet")) {
            backgroundRes = R.drawable.bg9;
        } else if (color.equals("Rose")) {
            backgroundRes = R.drawable.bg10;
        } else if (color.equals("Yellow")) {
            backgroundRes = R.drawable.bg11;
        } else if (color.equals("Navy")) {
            backgroundRes = R.drawable.bg12;
        } else if (color.equals("Rainbow")) {
            backgroundRes = R.drawable.bg13;
        } else {
            backgroundRes = R.drawable.bg1;
        }
    }

    /**
     * The theme picks the family and the color picks the variant within it. Unrecognised themes
     * fall to the heart family and unrecognised colors to variant 1. For example, ("Bear", "Blue")
     * yields bear_mask, bear_overlay and bear4, while ("Moon", "Peach") yields heart_mask,
     * heart_overlay and heart1. Both arguments are dereferenced, so a null in either throws.
     */
    public static void selectHeartTheme(String theme, String color){
        // Mask and overlay are set before the color test, so they follow the theme even when the
        // color is unknown.
        if (theme.equals("Star")){
            maskRes = R.drawable.star_mask;
            overlayRes = R.drawable.star_overlay;
            // The picture palette has seven named colors (Red, Orange, Blue, Black, Green, Purple,
            // Aqua) mapping to variants 2 through 8. It differs from the background palette, so a
            // color like Peach matches a background but not a picture.
            if (color.equals("Red")) {
                pictureRes = R.drawable.star2;
            } else if (color.equals("Orange")) {
                pictureRes = R.drawable.star3;
            } else if (color.equals("Blue")) {
                pictureRes = R.drawable.star4;
            } else if (color.equals("Black")) {
                pictureRes = R.drawable.star5;
            } else if (color.equals("Green")) {
                pictureRes = R.drawable.star6;
            } else if (color.equals("Purple")) {
                pictureRes = R.drawable.star7;
            } else if (color.equals("Aqua")) {
                pictureRes = R.drawable.star8;
            } else {
                // Default star variant for any other color.
                pictureRes = R.drawable.star1;
            }
        } else if (theme.equals("Flower")) {
            // Same color order as the star branch: Red gives flower2 and Aqua gives flower8.
            maskRes = R.drawable.flower_mask;
            overlayRes = R.drawable.flower_overlay;
            if (color.equals("Red")) {
                pictureRes = R.drawable.flower2;
            } else if (color.equals("Orange")) {
                pictureRes = R.drawable.flower3;
            } else if (color.equals("Blue")) {
                pictureRes = R.drawable.flower4;
            } else if (color.equals("Black")) {
                pictureRes = R.drawable.flower5;
            } else if (color.equals("Green")) {
                pictureRes = R.drawable.flower6;
            } else if (color.equals("Purple")) {
                pictureRes = R.drawable.flower7;
            } else if (color.equals("Aqua")) {
                pictureRes = R.drawable.flower8;
            } else {
                pictureRes = R.drawable.flower1;
            }
        } else if (theme.equals("Bear")) {
            // Same seven-color mapping again, for the bear family.
            maskRes = R.drawable.bear_mask;
            overlayRes = R.drawable.bear_overlay;
            if (color.equals("Red")) {
                pictureRes = R.drawable.bear2;
            } else if (color.equals("Orange")) {
                pictureRes = R.drawable.bear3;
            } else if (color.equals("Blue")) {
                pictureRes = R.drawable.bear4;
            } else if (color.equals("Black")) {
                pictureRes = R.drawable.bear5;
            } else if (color.equals("Green")) {
                pictureRes = R.drawable.bear6;
            } else if (color.equals("Purple")) {
                pictureRes = R.drawable.bear7;
            } else if (color.equals("Aqua")) {
                pictureRes = R.drawable.bear8;
            } else {
                pictureRes = R.drawable.bear1;
            }
        } else if (theme.equals("Butterfly")) {
            // Butterfly family, using the same seven-color mapping.
            maskRes = R.drawable.butterfly_mask;
            overlayRes = R.drawable.butterfly_overlay;
            if (color.equals("Red")) {
                pictureRes = R.drawable.butterfly2;
            } else if (color.equals("Orange")) {
                pictureRes = R.drawable.butterfly3;
            } else if (color.equals("Blue")) {
                pictureRes = R.drawable.butterfly4;
            } else if (color.equals("Black")) {
                pictureRes = R.drawable.butterfly5;
            } else if (color.equals("Green")) {
                pictureRes = R.drawable.butterfly6;
            } else if (color.equals("Purple")) {
                pictureRes = R.drawable.butterfly7;
            } else if (color.equals("Aqua")) {
                pictureRes = R.drawable.butterfly8;
            } else {
                pictureRes = R.drawable.butterfly1;
            }
        } else {
            // Reached for "Heart" and for every theme name not matched above.
            maskRes = R.drawable.heart_mask;
            overlayRes = R.drawable.heart_overlay;
            if (color.equals("Red")) {
                pictureRes = R.drawable.heart2;
            } else if (color.equals("Orange")) {
                pictureRes = R.drawable.heart3;
            } else if (color.equals("Blue")) {
                pictureRes = R.drawable.heart4;
            } else if (color.equals("Black")) {
                pictureRes = R.drawable.heart5;
            } else if (color.equals("Green")) {
                pictureRes = R.drawable.heart6;
            } else if (color.equals("Purple")) {
                pictureRes = R.drawable.heart7;
            } else if (color.equals("Aqua")) {
                pictureRes = R.drawable.heart8;
            } else {
                // heart1 is the default picture for both an unknown color and an unknown theme.
                pictureRes = R.drawable.heart1;
            }
        }
    }
}
