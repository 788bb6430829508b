/*
 * Holds the SFTP Swing interface's shared colors, fonts, borders and glyph strings as static
 * constants, and offers static helpers that apply them to buttons, text fields, labels, panels and
 * tables, or build separators and spacers. Every constant is built once when the class loads.
 * Derived constants such as BORDER_FOCUS, FILE_REGULAR and the compound borders reference earlier
 * ones, so they must stay declared after what they use. The formatting helpers turn byte counts
 * into labels, optionally wrapped in HTML with a color from colorToHex. The file-type lookups map
 * FileItem.FileType values onto the icon and color constants.
 */
package com.jediterm.sftp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * SFTP UI Resources
 */
public class SftpUIResources {

    /**
     * The constructor is private, so the class is used only through its static members.
     */
    private SftpUIResources() {
    }

    // ========== Colors ==========

    public static final Color PRIMARY_COLOR = new Color(0, 102, 204);

    public static final Color SECONDARY_COLOR = new Color(240, 240, 245);

    public static final Color ACCENT_COLOR = new Color(255, 153, 0);

    public static final Color TEXT_PRIMARY = new Color(33, 33, 33);

    public static final Color TEXT_SECONDARY = new Color(97, 97, 97);

    public static final Color TEXT_DISABLED = new Color(158, 158, 158);

    /**
     * Has the same RGB values as PRIMARY_COLOR but is a separate instance, so changing
     * PRIMARY_COLOR does not change link text.
     */
    public static final Color TEXT_LINK = new Color(0, 102, 204);

    public static final Color BACKGROUND_PRIMARY = Color.WHITE;

    public static final Color BACKGROUND_SECONDARY = new Color(248, 248, 248);

    public static final Color BACKGROUND_HOVER = new Color(240, 240, 240);

    public static final Color BACKGROUND_SELECTED = new Color(225, 245, 254);

    public static final Color BACKGROUND_DISABLED = new Color(250, 250, 250);

    public static final Color BORDER_PRIMARY = new Color(224, 224, 224);

    public static final Color BORDER_SECONDARY = new Color(189, 189, 189);

    /**
     * Refers to the PRIMARY_COLOR instance itself, so focus borders follow any change to the
     * primary color.
     */
    public static final Color BORDER_FOCUS = PRIMARY_COLOR;

    public static final Color STATUS_SUCCESS = new Color(76, 175, 80);

    public static final Color STATUS_WARNING = new Color(255, 152, 0);

    public static final Color STATUS_ERROR = new Color(244, 67, 54);

    public static final Color STATUS_INFO = new Color(33, 150, 243);

    /**
     * The transfer colors repeat the status RGB values: active matches success, queued matches
     * warning, failed matches error and completed matches info.
     */
    public static final Color TRANSFER_ACTIVE = new Color(76, 175, 80);

    public static final Color TRANSFER_QUEUED = new Color(255, 152, 0);

    public static final Color TRANSFER_FAILED = new Color(244, 67, 54);

    public static final Color TRANSFER_COMPLETED = new Color(33, 150, 243);

    public static final Color FILE_DIRECTORY = new Color(0, 102, 204);

    /**
     * Aliases TEXT_PRIMARY, and getFileTypeColor also returns it as the fallback for unmatched
     * types.
     */
    public static final Color FILE_REGULAR = TEXT_PRIMARY;

    public static final Color FILE_EXECUTABLE = new Color(76, 175, 80);

    public static final Color FILE_SYMLINK = new Color(155, 39, 176);

    public static final Color FILE_HIDDEN = new Color(158, 158, 158);

    // ========== Typography ==========

    private static final String FONT_FAMILY_MAIN = "SansSerif";

    /**
     * "SansSerif" and "Monospaced" are Java logical font names, which the JRE maps to an installed
     * platform font, so they resolve on any system.
     */
    private static final String FONT_FAMILY_MONO = "Monospaced";

    /** 标准字体 */
    public static final Font FONT_NORMAL = new Font(FONT_FAMILY_MAIN, Font.PLAIN, 12);

    /**
     * Sizes are in points: 12 for the normal, bold, italic and mono fonts, 14 for the title, 13
     * for the subtitle and 11 for the small fonts.
     */
    public static final Font FONT_BOLD = new Font(FONT_FAMILY_MAIN, Font.BOLD, 12);

    public static final Font FONT_ITALIC = new Font(FONT_FAMILY_MAIN, Font.ITALIC, 12);

    /**
     * Font style flags are bit masks, so OR-ing BOLD and ITALIC gives a face that is both.
     */
    public static final Font FONT_BOLD_ITALIC = new Font(FONT_FAMILY_MAIN, Font.BOLD | Font.ITALIC, 12);

    public static final Font FONT_TITLE = new Font(FONT_FAMILY_MAIN, Font.BOLD, 14);

    public static final Font FONT_SUBTITLE = new Font(FONT_FAMILY_MAIN, Font.BOLD, 13);

    public static final Font FONT_SMALL = new Font(FONT_FAMILY_MAIN, Font.PLAIN, 11);

    public static final Font FONT_MONO_NORMAL = new Font(FONT_FAMILY_MONO, Font.PLAIN, 12);

    public static final Font FONT_MONO_BOLD = new Font(FONT_FAMILY_MONO, Font.BOLD, 12);

    public static final Font FONT_MONO_SMALL = new Font(FONT_FAMILY_MONO, Font.PLAIN, 11);

    // ========== Borders ==========

    public static final Border BORDER_EMPTY_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);

    public static final Border BORDER_EMPTY_10 = BorderFactory.createEmptyBorder(10, 10, 10, 10);

    /**
     * A single-argument line border is one pixel thick.
     */
    public static final Border BORDER_LINE_GRAY = BorderFactory.createLineBorder(BORDER_PRIMARY);

    public static final Border BORDER_LINE_DARK = BorderFactory.createLineBorder(BORDER_SECONDARY);

    /**
     * In a compound border the first argument is the outer border and the second the inner one, so
     * the one-pixel line is drawn outermost and the 8-pixel padding sits between it and the
     * content.
     */
    public static final Border BORDER_PANEL = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_PRIMARY),
            BorderFactory.createEmptyBorder(8, 8, 8, 8)
    );

    /**
     * Pads 4 pixels above and below and 12 on each side, inside a one-pixel line; both button
     * styles share this one instance.
     */
    public static final Border BORDER_BUTTON = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_SECONDARY),
            BorderFactory.createEmptyBorder(4, 12, 4, 12)
    );

    public static final Border BORDER_INPUT = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_PRIMARY),
            BorderFactory.createEmptyBorder(4, 8, 4, 8)
    );

    /**
     * A matte border with insets (0, 0, 2, 0) paints only a 2-pixel bottom edge, here in the
     * primary color.
     */
    public static final Border BORDER_TABLE_HEADER = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 2, 0, PRIMARY_COLOR),
            BorderFactory.createEmptyBorder(4, 8, 4, 8)
    );

    // ========== Icons ==========

    public static final String ICON_FOLDER = "📁";

    /**
     * Icons are plain Unicode strings rather than image icons, so they are shown as text in
     * whatever font the receiving component uses.
     */
    public static final String ICON_FILE = "📄";

    public static final String ICON_EXECUTABLE = "⚙️";

    public static final String ICON_SYMLINK = "🔗";

    public static final String ICON_HIDDEN = "👁️";

    public static final String ICON_UP = "⬆️";

    public static final String ICON_REFRESH = "🔄";

    public static final String ICON_SEARCH = "🔍";

    public static final String ICON_CONNECT = "🔌";

    public static final String ICON_DISCONNECT = "🔋";

    public static final String ICON_UPLOAD = "📤";

    public static final String ICON_DOWNLOAD = "📥";

    /**
     * Holds the same string as ICON_REFRESH, just as ICON_SETTINGS repeats ICON_EXECUTABLE, so
     * those pairs cannot be told apart on screen.
     */
    public static final String ICON_SYNC = "🔄";

    public static final String ICON_DELETE = "🗑️";

    public static final String ICON_NEW_FOLDER = "📂";

    public static final String ICON_SETTINGS = "⚙️";

    public static final String ICON_HELP = "❓";

    // ========== Component Style Helpers ==========

    public static void applyDefaultStyle(JComponent component) {
        // Sets only font and colors and leaves border and opacity alone, so the background shows
        // only on components that paint it, that is, opaque ones.
        component.setFont(FONT_NORMAL);
        component.setForeground(TEXT_PRIMARY);
        component.setBackground(BACKGROUND_PRIMARY);
    }

    /**
     * Gives white bold text on the primary color with BORDER_BUTTON. Disabling focus painting
     * removes the focus rectangle, and the hand cursor appears while the pointer is over the
     * button.
     */
    public static void applyPrimaryButtonStyle(JButton button) {
        button.setFont(FONT_BOLD);
        button.setForeground(Color.WHITE);
        button.setBackground(PRIMARY_COLOR);
        button.setBorder(BORDER_BUTTON);
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Differs from the primary style only in font and colors, so both button kinds keep the same
     * padding and outline.
     */
    public static void applySecondaryButtonStyle(JButton button) {
        button.setFont(FONT_NORMAL);
        button.setForeground(TEXT_PRIMARY);
        button.setBackground(BACKGROUND_SECONDARY);
        button.setBorder(BORDER_BUTTON);
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Uses the monospaced font and colors the caret with the primary color, with 8-pixel side
     * padding from BORDER_INPUT.
     */
    public static void applyInputStyle(JTextField textField) {
        textField.setFont(FONT_MONO_NORMAL);
        textField.setForeground(TEXT_PRIMARY);
        textField.setBackground(BACKGROUND_PRIMARY);
        textField.setBorder(BORDER_INPUT);
        textField.setCaretColor(PRIMARY_COLOR);
    }

    public static void applyTitleStyle(JLabel label) {
        label.setFont(FONT_TITLE);
        label.setForeground(TEXT_PRIMARY);
    }

    public static void applySubtitleStyle(JLabel label) {
        label.setFont(FONT_SUBTITLE);
        label.setForeground(TEXT_SECONDARY);
    }

    public static void applyCardStyle(JPanel panel) {
        panel.setBackground(BACKGROUND_PRIMARY);
        panel.setBorder(BORDER_PANEL);
    }

    /**
     * The row height is fixed at 24 pixels whatever the font. Showing the grid with 1-pixel
     * intercell spacing leaves a gap between cells where the BORDER_PRIMARY grid lines are
     * painted.
     */
    public static void applyTableStyle(JTable table) {
        table.setFont(FONT_MONO_NORMAL);
        table.setForeground(TEXT_PRIMARY);
        table.setBackground(BACKGROUND_PRIMARY);
        table.setGridColor(BORDER_PRIMARY);
        table.setSelectionForeground(TEXT_PRIMARY);
        table.setSelectionBackground(BACKGROUND_SELECTED);
        table.setRowHeight(24);
        table.setShowGrid(true);
        table.setIntercellSpacing(new Dimension(1, 1));

        // Header styling goes through the table's JTableHeader. Turning off reordering stops users
        // dragging columns, so view column positions stay in the order the column model defines.
        table.getTableHeader().setFont(FONT_BOLD);
        table.getTableHeader().setForeground(TEXT_PRIMARY);
        table.getTableHeader().setBackground(BACKGROUND_SECONDARY);
        table.getTableHeader().setBorder(BORDER_TABLE_HEADER);
        table.getTableHeader().setReorderingAllowed(false);
    }

    /**
     * Builds a new separator on each call, because a Swing component can have only one parent and
     * each place it is added needs its own instance.
     */
    public static Component createSeparator() {
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setForeground(BORDER_PRIMARY);
        separator.setBackground(BORDER_PRIMARY);
        return separator;
    }

    public static Component createVerticalSeparator() {
        JSeparator separator = new JSeparator(JSeparator.VERTICAL);
        separator.setForeground(BORDER_PRIMARY);
        separator.setBackground(BORDER_PRIMARY);
        return separator;
    }

    /**
     * A rigid area keeps exactly the given size; for example, createSpacing(0, 8) adds an 8-pixel
     * vertical gap in a BoxLayout.
     */
    public static Component createSpacing(int width, int height) {
        return Box.createRigidArea(new Dimension(width, height));
    }

    // ========== Utility Methods ==========

    public static String formatFileSizeWithColor(long size) {
        // The text is formatted first, then wrapped in HTML only above the thresholds, because a
        // string starting with <html> makes Swing labels and cells render it as HTML.
        String formatted = formatFileSize(size);
        // The comparison is strict and the int products fit without overflow. Exactly 104857600
        // bytes therefore takes the 10 MB branch. 150 MB yields "<html><font color='#ff9800'>150.0
        // MB</font></html>".
        if (size > 100 * 1024 * 1024) { // > 100MB
            return "<html><font color='" + colorToHex(STATUS_WARNING) + "'>" + formatted + "</font></html>";
        } else if (size > 10 * 1024 * 1024) { // > 10MB
            return "<html><font color='" + colorToHex(TEXT_SECONDARY) + "'>" + formatted + "</font></html>";
        }
        // Sizes up to 10 MB come back as plain text with no markup.
        return formatted;
    }

    public static String formatFileSize(long size) {
        // Units step by 1024. For example, 1023 gives "1023 B" and 1536 gives "1.5 KB". Negative
        // sizes also land in this branch. GB is the largest unit, so 5 TB prints as "5120.0 GB".
        // String.format uses the default locale, so the decimal separator can be a comma.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", size / (1024.0 * 1024));
        } else {
            return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
        }
    }

    public static String colorToHex(Color color) {
        // Alpha is dropped and each channel becomes two lowercase hex digits; for example,
        // Color(255, 152, 0) gives "#ff9800".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static String getFileTypeIcon(FileItem.FileType fileType) {
        // Switching on a null enum throws NullPointerException, so callers must pass a type.
        // Values other than the three listed fall back to the plain file icon.
        switch (fileType) {
            case DIRECTORY: return ICON_FOLDER;
            case FILE: return ICON_FILE;
            case SYMLINK: return ICON_SYMLINK;
            default: return ICON_FILE;
        }
    }

    public static Color getFileTypeColor(FileItem.FileType fileType) {
        // Mirrors getFileTypeIcon case for case, falling back to the regular file color.
        switch (fileType) {
            case DIRECTORY: return FILE_DIRECTORY;
            case FILE: return FILE_REGULAR;
            case SYMLINK: return FILE_SYMLINK;
            default: return FILE_REGULAR;
        }
    }
}
