package com.melterio.stariosdk;

import java.nio.charset.StandardCharsets;

/**
 * The commands that open and close a print job in Star raster mode. Each setting goes as
 * ESC * r, a letter, the value as ASCII digits and NUL, as Star's raster command set has them.
 * Margins are in dots.
 */
public class RasterDocument {

    /** ESC * r Q: print quality against speed. */
    public enum RasSpeed {
        Medium(1);

        final int value;

        RasSpeed(int value) {
            this.value = value;
        }
    }

    /** ESC * r F (at a page end) and ESC * r E (at the job's end): what the paper does. */
    public enum RasPageEndMode {
        FeedAndFullCut(9);

        final int value;

        RasPageEndMode(int value) {
            this.value = value;
        }
    }

    /** ESC * r T: the space above the first line. */
    public enum RasTopMargin {
        Standard(2);

        final int value;

        RasTopMargin(int value) {
            this.value = value;
        }
    }

    private final RasSpeed speed;
    private final RasPageEndMode pageEndMode;
    private final RasPageEndMode documentEndMode;
    private final RasTopMargin topMargin;
    private final int leftMargin, rightMargin, bottomMargin;

    public RasterDocument(RasSpeed speed, RasPageEndMode pageEndMode, RasPageEndMode documentEndMode,
                          RasTopMargin topMargin, int leftMargin, int rightMargin, int bottomMargin) {
        this.speed = speed;
        this.pageEndMode = pageEndMode;
        this.documentEndMode = documentEndMode;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
    }

    /** Enters raster mode and sets speed, margins, endless page length and the end modes. */
    public byte[] BeginDocumentCommandData() {
        return commands("A", "Q" + speed.value + "\0", "T" + topMargin.value + "\0",
                "ml" + leftMargin + "\0", "mr" + rightMargin + "\0", "P0\0",
                "F" + pageEndMode.value + "\0", "E" + documentEndMode.value + "\0");
    }

    /** Feeds the bottom margin and leaves raster mode, which ends the job with its end mode. */
    public byte[] EndDocumentCommandData() {
        return commands("Y" + bottomMargin + "\0", "B");
    }

    private static byte[] commands(String... commands) {
        StringBuilder sequence = new StringBuilder();
        for (String command : commands) {
            sequence.append("\u001b*r").append(command);
        }
        return sequence.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
