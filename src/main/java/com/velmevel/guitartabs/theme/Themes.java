/*
 * Holds the app's current colour palette and style resource IDs as public static fields, starting
 * with the light values. setDark and setLight each overwrite every field in one go. The light set
 * is identical to the field initializers, so calling setLight returns to exactly the start-up
 * state. Nothing is notified on a switch, so a new value is seen only the next time a field is
 * read. Colours are packed ints in 0xAARRGGBB form, where 0xFF in the top byte means opaque.
 */
package com.velmevel.guitartabs.theme;

import com.velmevel.guitartabs.R;

public class Themes {
    /**
     * Records which of the two setters ran last; neither setter reads it.
     */
    public static boolean isDark = false;
    /**
     * theme and dialogtheme hold style resource IDs from R, not colours, unlike most fields below.
     */
    public static int theme = R.style.AppTheme;
    public static int dialogtheme = R.style.FullHeightDialog;
    /**
     * Every field here must also be assigned in both setDark and setLight. A field left out of one
     * of them keeps the other theme's value after a switch.
     */
    public static int dlgTextColor = 0xFF3B3B43;
    public static int dlgTextColorH = 0xFF210900;
    public static int tabsListBack = 0xFFDDDFDE;
    public static int tabsListTitle = 0xFF3B3B43;
    /**
     * Drawable resource ID of the logo; the dark set swaps in a different drawable rather than
     * recolouring this one.
     */
    public static int logoID = R.drawable.guitar;
    public static int serverBtnBack = 0xFFDDDFDE;
    public static int serverBtnFore = 0xFF5E5E5E;
    public static int serverBtnSelect = 0xFFF3B848;
    public static int popupMenuColor = 0xFFFFFFFF;
    public static int tabs_backColor = 0xFFDDDFDE;
    public static int tabs_playSelectionColor = 0xFF9BABBF;
    public static int tabs_textColor = 0xFF210900;
    public static int tabs_taktIndexColor = 0xFF7E9AAC;
    public static int tabs_tunningTextColor = 0xFF3B3B43;
    public static int tabs_lineColor = 0xFF5E5E5E;
    public static int tabs_valuesColor = 0xFF210900;
    public static int tabs_timeColor = 0xFF3B3B43;
    public static int tabs_emptyTimeColor = 0xFF949086;
    public static int tabs_metricColor = 0xFF949086;
    public static int tabs_metricSelectColor = 0xFF9BABBF;
    public static int tabs_selectionColor = 0xFFF3B848;
    public static int tabs_btn_textColor = 0xFF210900;
    public static int tabs_btn_textGreyColor = 0xFF5E5E5E;
    public static int keyboard_selectColor = 0xFFF3B848;
    public static int keyboard_back = 0xFFD9DDEF;
    public static int keyboard_textColor = 0xFF3B3B43;
    public static int keyboard_undoColor = 0xFF293575;
    public static int keyboard_soloColor = 0xFF54FF09;
    public static int keyboard_soloBackColor = 0xFF3B3B43;
    public static int keyboard_drawColor = 0xFF5E5E5E;
    public static int keyboard_linesColor = 0xFF5E5E5E;
    public static int menubar_border = 0xFF949086;

    /**
     * Switches all fields to dark values in one call. tabs_taktIndexColor, keyboard_soloColor,
     * tabs_emptyTimeColor and tabs_metricColor keep the same values as in the light set.
     */
    public static void setDark() {
        isDark = true;
        theme = R.style.AppThemeDark;
        dialogtheme = R.style.FullHeightDialogDark;
        dlgTextColor = 0xFFDDDFDE;
        dlgTextColorH = 0xFFDDDFDE;
        tabsListBack = 0xFF1A1A1A;
        tabsListTitle = 0xFF949086;
        logoID = R.drawable.guitarw;
        serverBtnBack = 0xFF1A1A1A;
        serverBtnFore = 0xFF949086;
        serverBtnSelect = 0xFF5E5E5E;
        popupMenuColor = 0xFF000000;                    // Black
        tabs_backColor = 0xFF1A1A1A;                          // Background (dark grey)
        tabs_playSelectionColor = 0xFF252B3B;                 // Play selection color
        tabs_textColor = 0xFFDADADA;                          // Text in the tablature
        tabs_taktIndexColor = 0xFF7E9AAC;                     // Takt index color
        tabs_tunningTextColor = 0xFFD0D0D0;                   // Tunning text color
        tabs_lineColor = 0xFF949086;                          // Lines color
        tabs_valuesColor = 0xFFDADADA;                        // Tablature text color
        tabs_timeColor = 0xFFD0D0D0;                          // Tablature time text color
        tabs_emptyTimeColor = 0xFF949086;                     // Takt time display color (grey)
        tabs_metricColor = 0xFF949086;                        // Takt metric display color (grey)
        tabs_metricSelectColor = 0xFF3B3B43;                  // Takt metric display on selection (grey)
        tabs_selectionColor = 0xFF293575;                     // Tablature selection color
        tabs_btn_textColor = 0xFFDADADA;                      // Text color in buttons, edit boxes
        tabs_btn_textGreyColor = 0xFFBABABA;                  // Secondary text color in buttons, edit boxes
        keyboard_selectColor = 0xFF293575;                    // General selection color on Keyboard
        keyboard_back = 0xFF3B3B43;                           // Keyboard background color (dark grey)
        keyboard_textColor = 0xFFDDDFDE;                      // Keyboard text buttons color
        keyboard_undoColor = 0xFF9BABBF;                      // Keyboard Undo and Redo button text color
        keyboard_soloColor = 0xFF54FF09;                      // Keyboard Solo button text color
        // The top byte is 0x00 here, so unlike every other colour in either set this one has zero
        // alpha.
        keyboard_soloBackColor = 0x00000000;                  // Keyboard Solo button background color (transparent)
        keyboard_drawColor = 0xFFDDDFDE;                      // Keyboard symbols color including text
        keyboard_linesColor = 0xFF949086;                     // Keyboard lines color
        menubar_border = 0xFF3B3B43;
    }

    /**
     * Restores every field to the values the initializers give. When a light colour changes, both
     * this list and the initializer must change together, or start-up and a switch back to light
     * would differ.
     */
    public static void setLight() {
        isDark = false;
        theme = R.style.AppTheme;
        dialogtheme = R.style.FullHeightDialog;
        dlgTextColor = 0xFF3B3B43;
        dlgTextColorH = 0xFF210900;
        tabsListBack = 0xFFDDDFDE;
        tabsListTitle = 0xFF3B3B43;
        logoID = R.drawable.guitar;
        serverBtnBack = 0xFFDDDFDE;
        serverBtnFore = 0xFF5E5E5E;
        serverBtnSelect = 0xFFF3B848;
        popupMenuColor = 0xFFFFFFFF;
        tabs_backColor = 0xFFDDDFDE;
        tabs_playSelectionColor = 0xFF9BABBF;
        tabs_textColor = 0xFF210900;
        tabs_taktIndexColor = 0xFF7E9AAC;
        tabs_tunningTextColor = 0xFF3B3B43;
        tabs_lineColor = 0xFF5E5E5E;
        tabs_valuesColor = 0xFF210900;
        tabs_timeColor = 0xFF3B3B43;
        tabs_emptyTimeColor = 0xFF949086;
        tabs_metricColor = 0xFF949086;
        tabs_metricSelectColor = 0xFF9BABBF;
        tabs_selectionColor = 0xFFF3B848;
        tabs_btn_textColor = 0xFF210900;
        tabs_btn_textGreyColor = 0xFF5E5E5E;
        keyboard_selectColor = 0xFFF3B848;
        keyboard_back = 0xFFD9DDEF;
        keyboard_textColor = 0xFF3B3B43;
        keyboard_undoColor = 0xFF293575;
        keyboard_soloColor = 0xFF54FF09;
        keyboard_soloBackColor = 0xFF3B3B43;
        keyboard_drawColor = 0xFF5E5E5E;
        keyboard_linesColor = 0xFF5E5E5E;
        menubar_border = 0xFF949086;
    }
}
