package com.pelvivo.receiptpter;

import com.pelvivo.eiprinter.EiprinterData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import javax.imageio.ImageIO;

/**
 * Turns the command text of InvoiceCreate into ESC/POS bytes. The text is a run of tokens
 * "&word#", "&word:argument#" and "&<text>#"; a text token ends at the next ">#". Text goes out in
 * Big5, QR data in UTF-8. Unknown words (e.g. "BCC fail"), bad numbers and anything outside a token
 * send nothing.
 */
public class CommandEsc implements ICommand {
    /**
     * Text tokens go out in Big5; as with any String.getBytes, a character Big5 cannot hold
     * becomes the charset's replacement byte.
     */
    private static final Charset TEXT = Charset.forName("Big5");
    // Indexed by printer_type: 0 HPRT, 1 QX3, 2 EPSON, 3 BPT3B, 4 KP210(H), 5 KP247 (KP247 prints in
    // standard mode; it borrows the KP210H areas). HPRT uses the 805 areas, whose invoice height 581
    // fits InvoiceCreate's page limit of 583.
    private static final byte[][] INVOICESIZE = { MC.INVOICESIZE_HPRT_805, MC.INVOICESIZE_QX3,
            MC.INVOICESIZE_EPSON, MC.INVOICESIZE_BPT3B, MC.INVOICESIZE_KP210H, MC.INVOICESIZE_KP210H };
    private static final byte[][] ALLOWANCESIZE = { MC.ALLOWANCESIZE_HPRT_805, MC.ALLOWANCESIZE_QX3,
            MC.ALLOWANCESIZE_EPSON, MC.ALLOWANCESIZE_BPT3B, MC.ALLOWANCESIZE_KP210H, MC.ALLOWANCESIZE_KP210H };
    private static final byte[][] PRINTLOGO = { MC.printLogo_hprt, MC.printLogo_QX3, MC.printLogo_epson,
            MC.printLogo_bp3b, MC.printLogo_KP210, MC.printLogo_KP247 };
    /**
     * -1 means not read yet. model() fills it on first use and keeps it for this encoder's life,
     * so a later change to printer_type is not seen here.
     */
    private int printerType = -1;

    @Override
    public ArrayList<Byte> encode(String command) {
        ArrayList<Byte> out = new ArrayList<>();
        // Anything before the first '&' or between tokens is skipped. For example, "&<甲>#x&cut#"
        // gives the Big5 bytes of 甲 and then CUTPAPER, and the x is dropped.
        int i = command.indexOf('&');
        while (i >= 0) {
            boolean text = command.startsWith("&<", i);
            // Only ">#" ends a text token, so text may hold '&' or a lone '#'. A word token ends
            // at its first '#'.
            int end = text ? command.indexOf(">#", i + 2) : command.indexOf('#', i + 1);
            // An unclosed token stops the scan, so it and everything after it send nothing.
            if (end < 0)
                break;
            String token = command.substring(i + (text ? 2 : 1), end);
            if (text)
                add(out, token.getBytes(TEXT));
            else
                word(out, token);
            i = command.indexOf('&', end + (text ? 2 : 1));
        }
        return out;
    }

    /**
     * Queues the define-stored-logo command, so the next ReceiptPrinter.run() sends it.
     */
    @Override
    public void fImageUpload(String imagePath) {
        try {
            ReceiptPrinter.put("&definelogo:" + imagePath + "#");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private void word(ArrayList<Byte> out, String token) {
        int c = token.indexOf(':');
        // Only the first ':' splits the token, so an argument may itself contain colons.
        String w = c < 0 ? token : token.substring(0, c), arg = c < 0 ? "" : token.substring(c + 1);
        byte[] d;
        try {
            switch (w) {
            case "init": add(out, MC.Init); break;
            case "ini": add(out, MC.INI); break;
            case "pagemode": add(out, MC.PAGEMODE); break;
            case "standardmode": add(out, MC.STANDARDMODEPRINT); break;
            case "setunits": add(out, MC.SETUNITS); break;
            // model() only returns 0 to 5, which is always a valid index for these three tables.
            case "invoicesize": add(out, INVOICESIZE[model()]); break;
            case "invoicesize_logo": add(out, MC.INVOICESIZE_QX3_Logo); break;
            case "allowancesize": add(out, ALLOWANCESIZE[model()]); break;
            case "printlogo": add(out, PRINTLOGO[model()]); break;
            case "definelogo": defineLogo(out, arg); break;
            case "pmprint": add(out, MC.PAGEMODEPRINT); break;
            case "cut": add(out, MC.CUTPAPER); break;
            case "cash": add(out, MC.CASHDRAW); break;
            case "nextline": add(out, MC.LF); break;
            case "asb": add(out, MC.ASB); break;
            case "alignleft": add(out, MC.ALIGNLEFT); break;
            case "aligncenter": add(out, MC.ALIGNCENTER); break;
            // ESC ! 0x38: emphasized, double height and width, as the size-17 lines it is used with
            case "bold": add(out, MC.EMPHSIZE); break;
            // ESC ! 0 clears emphasis (NORMALSIZE is GS h, a barcode height, not a text mode)
            case "normal": add(out, MC.CHAROFSTANDARD); out.add((byte) 0); break;
            case "posx": position(out, MC.POSX, arg); break;
            case "posy": position(out, MC.POSY, arg); break;
            case "charsize": mode(out, MC.CHARSIZE, arg); break;
            case "char_standard": mode(out, MC.CHAROFSTANDARD, arg); break;
            case "font": mode(out, MC.FONTTYPE, arg); break;
            case "barcode": // BARCODE announces exactly 19 bytes
                add(out, MC.BARCODE);
                // The text is padded with spaces or cut to exactly 19 characters; "AB123" gets 14
                // spaces. Non-ASCII characters become '?'.
                add(out, String.format("%-19.19s", arg).getBytes(StandardCharsets.US_ASCII));
                add(out, MC.BARCODEEND);
                break;
            case "qrcode1":
            case "qrcode2": qr(out, MC.QRCODE, MC.QRFN, MC.QRCODEEND, arg); break;
            case "qrcode1_kp210":
            case "qrcode2_kp210": qr(out, MC.QRCODE_KP210, MC.QRFN_KP210, MC.QRCODEEND_KP210, arg); break;
            // KP247 (US Q) layout: QRCODE1_KP247_START without its sample length byte, the first
            // code's data length as 2 bytes little-endian (the places of START's last byte and
            // QRCODE2_KP247_START's first byte), then the data (where QRCODE2_KP247_START's sample
            // 0xD2 stood). The second code follows as QRCODE_KP247_MID, its length LE, its data.
            case "qrcode1_kp247":
                d = arg.getBytes(StandardCharsets.UTF_8);
                for (int k = 0; k < MC.QRCODE1_KP247_START.length - 1; k++)
                    out.add(MC.QRCODE1_KP247_START[k]);
                le16(out, d.length);
                add(out, d);
                break;
            case "qrcode2_kp247":
                d = arg.getBytes(StandardCharsets.UTF_8);
                add(out, MC.QRCODE_KP247_MID);
                le16(out, d.length);
                add(out, d);
                break;
            default:
                break;
            }
        } catch (NumberFormatException e) {
            System.out.println("指令參數錯誤: " + token);
        }
    }

    private static void position(ArrayList<Byte> out, byte[] cmd, String arg) {
        int n = Integer.parseInt(arg.trim());
        add(out, cmd);
        // Negative values are clamped to 0. For example, posx:300 sends 0x2C 0x01 after the
        // command.
        le16(out, Math.max(0, n));
    }

    private static void mode(ArrayList<Byte> out, byte[] cmd, String arg) {
        int n = Integer.parseInt(arg.trim());
        add(out, cmd);
        // Only the low 8 bits are kept: 17 sends 0x11 and 256 sends 0x00.
        out.add((byte) n);
    }

    /**
     * GS ( k store: head (ending on GS ( k), store length = data + 3 as 2 bytes LE, fn, data, end.
     */
    private static void qr(ArrayList<Byte> out, byte[] head, byte[] fn, byte[] end, String data) {
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        add(out, head);
        // Example: 20 data bytes give a length of 23, sent as 0x17 0x00.
        le16(out, d.length + 3);
        add(out, fn);
        add(out, d);
        add(out, end);
    }

    /**
     * Stores the logo under what printlogo prints: GS ( L fn 67 (raster, rows of (w+7)/8 bytes,
     * leftmost dot in the high bit) with printLogo's key codes for HPRT/EPSON/BPT3B; FS q with one
     * image (columns of (h+7)/8 bytes, top dot in the high bit) for the FS p models.
     */
    private void defineLogo(ArrayList<Byte> out, String path) {
        BufferedImage img = null;
        try {
            // ImageIO.read returns null for a format it has no reader for. That case and a read
            // error both end in the message below.
            img = ImageIO.read(new File(path));
        } catch (IOException e) {
            // unreadable: reported below
        }
        if (img == null) {
            System.out.println("LOGO 圖檔讀取失敗: " + path);
            return;
        }
        int m = model(), w = img.getWidth(), h = img.getHeight(), bw = (w + 7) / 8, bh = (h + 7) / 8;
        if (m == 0 || m == 2 || m == 3) {
            // Example: a 384×120 logo gives bw 48 and p = 11 + 48 × 120 = 5771, which fits the
            // 2-byte form.
            int p = 11 + bw * h; // m fn a kc1 kc2 b xL xH yL yH c, then the data
            // Above 0xFFFF, GS 8 L carries the same parameters with a 4-byte length.
            if (p > 0xffff)
                add(out, new byte[] { 0x1d, 0x38, 0x4c, (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) });
            else
                add(out, new byte[] { 0x1d, 0x28, 0x4c, (byte) p, (byte) (p >> 8) });
            // The key codes are taken from bytes 7 and 8 of this model's printlogo command, so the
            // image is stored under the key that printlogo prints.
            add(out, new byte[] { 0x30, 0x43, 0x30, PRINTLOGO[m][7], PRINTLOGO[m][8], 0x01 });
            le16(out, w);
            le16(out, h);
            out.add((byte) 0x31);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < bw * 8; x += 8)
                    out.add(dots(img, x, y, 1, 0));
        } else {
            // The size is given in bytes of 8 dots: bw across, bh down.
            add(out, new byte[] { 0x1c, 0x71, 0x01 });
            le16(out, bw);
            le16(out, bh);
            // The bytes run column by column, each column from top to bottom.
            for (int x = 0; x < bw * 8; x++)
                for (int y = 0; y < bh * 8; y += 8)
                    out.add(dots(img, x, y, 0, 1));
        }
    }

    /**
     * 8 dots from (x, y) on in steps of (dx, dy), the first in the high bit; a dark opaque pixel is 1.
     */
    private static byte dots(BufferedImage img, int x, int y, int dx, int dy) {
        int b = 0;
        for (int k = 0; k < 8; k++, x += dx, y += dy) {
            b <<= 1;
            if (x < img.getWidth() && y < img.getHeight()) {
                int rgb = img.getRGB(x, y);
                // Example: 0xFF7F7F7F gives grey 127 and is dark, while 0xFF808080 gives 128 and
                // is not.
                int grey = ((rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                // Any pixel with alpha below 128 counts as paper, whatever its colour.
                if ((rgb >>> 24) >= 128 && grey < 128)
                    b |= 1;
            }
        }
        return (byte) b;
    }

    /**
     * printer_type of the settings (0 when missing or out of range), read once per encoder.
     */
    private int model() {
        if (printerType < 0) {
            try {
                printerType = Integer.parseInt(EiprinterData.loadSettings().getProperty("printer_type", "0").trim());
            } catch (NumberFormatException e) {
                printerType = 0;
            }
            // Out-of-range values fall back to 0, so the tables are never indexed outside their
            // bounds.
            if (printerType < 0 || printerType >= PRINTLOGO.length)
                printerType = 0;
        }
        return printerType;
    }

    private static void le16(ArrayList<Byte> out, int n) {
        // Low byte first, and only the low 16 bits survive: 70000 sends 0x70 0x11.
        out.add((byte) n);
        out.add((byte) (n >> 8));
    }

    private static void add(ArrayList<Byte> out, byte[] bytes) {
        for (byte b : bytes)
            out.add(b);
    }
}
