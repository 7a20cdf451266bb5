/*
 * Builds a CPCL command buffer from one "printserver:" url. The constructor creates a CpclCommand
 * and parses the url at once, so each instance holds the commands for a single url, and getCommand
 * returns them. parsing tests the CPCL-only commands first and otherwise falls back to
 * BaseHelper's dispatch, which calls back into this class's handlers. Parameters are read by name
 * with defaults. Enum names go through valueOf, and every exception is caught and printed, so a
 * bad value skips that command.
 */
package cc.fenlabex.printservice.module;

import cc.fenlabex.library.command.CpclCommand;
import cc.fenlabex.library.command.CpclCommand.ALIGNMENT;
import cc.fenlabex.library.command.CpclCommand.BARCODERATIO;
import cc.fenlabex.library.command.CpclCommand.BARCODETYPE;
import cc.fenlabex.library.command.CpclCommand.BOLD;
import cc.fenlabex.library.command.CpclCommand.COMMAND;
import cc.fenlabex.library.command.CpclCommand.MODE;
import cc.fenlabex.library.command.CpclCommand.QRCODE_LEVEL;
import cc.fenlabex.library.command.CpclCommand.TEXT_FONT;
import cc.fenlabex.printservice.tool.UrlParsingTool;

import java.util.Vector;

/**
 * @des CPCL 命令解析实现类
 */
public class CpclHelper extends BaseHelper {

    private CpclCommand cpclCommand;

    public CpclHelper(String url) {
        // The super constructor ignores url; parsing must run after cpclCommand exists, or every
        // handler would hit a null.
        super(url);
        cpclCommand = new CpclCommand();
        parsing(url);
    }

    @Override
    protected void parsing(String url) {

        try {

            UrlParsingTool urlParsingTool = new UrlParsingTool(url);

            /* 该方案中只包括 cpcl 独有的功能解析 */
            if (url.contains("printserver:init?")) {
                //height,offset,copy
                int height = urlParsingTool.getIntExtra("height", -1);
                // Missing height stays -1 and chooses the branch below: "height=400&copies=1"
                // calls (0, 400, 1), "copies=2" calls (2), and "height=400" with no copies falls
                // back to the no-argument form, dropping the height.
                int offset = urlParsingTool.getIntExtra("offset", 0);
                int copies = urlParsingTool.getIntExtra("copies", 0);
                if (height > 0 && copies > 0) {
                    cpclCommand.addInitializePrinter(offset, height, copies);
                } else if (height <= 0 && copies > 0) {
                    cpclCommand.addInitializePrinter(copies);
                } else {
                    cpclCommand.addInitializePrinter();
                }
            } else if (url.contains("printserver:page-width?")) {
                // When value is absent, the width defaults to 576.
                int value = urlParsingTool.getIntExtra("value", 576);
                cpclCommand.addPageWidth(value);
            } else if (url.contains("printserver:text90?")) {
                //font,x,y size
                String font = urlParsingTool.getStringExtra("font", "FONT_1");
                int x = urlParsingTool.getIntExtra("x", 0);
                int y = urlParsingTool.getIntExtra("y", 0);
                String text = urlParsingTool.getStringExtra("value", "");
                // The font string must exactly match a TEXT_FONT constant name, and the second
                // argument is always 1; the 180 and 270 branches read the same keys.
                cpclCommand.addText90(TEXT_FONT.valueOf(font), 1, x, y, text);
            } else if (url.contains("printserver:text180?")) {
                //font,x,y size
                String font = urlParsingTool.getStringExtra("font", "FONT_1");
                int x = urlParsingTool.getIntExtra("x", 0);
                int y = urlParsingTool.getIntExtra("y", 0);
                String text = urlParsingTool.getStringExtra("value", "");
                cpclCommand.addText180(TEXT_FONT.valueOf(font), 1, x, y, text);
            } else if (url.contains("printserver:text270?")) {
                //font,x,y size
                String font = urlParsingTool.getStringExtra("font", "FONT_1");
                int x = urlParsingTool.getIntExtra("x", 0);
                int y = urlParsingTool.getIntExtra("y", 0);
                String text = urlParsingTool.getStringExtra("value", "");
                cpclCommand.addText270(TEXT_FONT.valueOf(font), 1, x, y, text);
            } else if (url.contains("printserver:concat?")) {
                /* concat is accepted but not handled */
            }
            else if (url.contains("printserver:setmag?")) {
                //scalex,scaley
                int scaleX = urlParsingTool.getIntExtra("scaleX", 1);
                // Both scales default to 1 when absent.
                int scaleY = urlParsingTool.getIntExtra("scaleY", 1);
                cpclCommand.addSetmag(scaleX, scaleY);
            } else if (url.contains("printserver:setblod?")) {
                // The value must be a BOLD constant name, defaulting to OFF.
                String value = urlParsingTool.getStringExtra("value", "OFF");
                cpclCommand.addSetbold(BOLD.valueOf(value));
            } else if (url.contains("printserver:barcode-text?")) {
                //font offset
                int font = urlParsingTool.getIntExtra("font", 7);
                int offset = urlParsingTool.getIntExtra("offset", 0);
                cpclCommand.addBarcodeText(font, offset);
            } else if (url.contains("printserver:box?")) {
                //x0,y0,x1,y1,width
                int x0 = urlParsingTool.getIntExtra("x0", 0);
                int y0 = urlParsingTool.getIntExtra("y0", 0);
                int x1 = urlParsingTool.getIntExtra("x1", 0);
                int y1 = urlParsingTool.getIntExtra("y1", 0);
                // Missing coordinates and width default to 0; the line and inverse-line branches
                // read the same five keys.
                int width = urlParsingTool.getIntExtra("width", 0);
                cpclCommand.addBox(x0, y0, x1, y1, width);
            }else if (url.contains("printserver:line?")) {
                //x0,y0,x1,y1,width
                int x0 = urlParsingTool.getIntExtra("x0", 0);
                int y0 = urlParsingTool.getIntExtra("y0", 0);
                int x1 = urlParsingTool.getIntExtra("x1", 0);
                int y1 = urlParsingTool.getIntExtra("y1", 0);
                int width = urlParsingTool.getIntExtra("width", 0);
                cpclCommand.addLine(x0, y0, x1, y1, width);
            }else if (url.contains("printserver:inverse-line?")) {
                //x0,y0,x1,y1,width
                int x0 = urlParsingTool.getIntExtra("x0", 0);
                int y0 = urlParsingTool.getIntExtra("y0", 0);
                int x1 = urlParsingTool.getIntExtra("x1", 0);
                int y1 = urlParsingTool.getIntExtra("y1", 0);
                int width = urlParsingTool.getIntExtra("width", 0);
                cpclCommand.addInverseLine(x0, y0, x1, y1, width);
            } else if (url.contains("printserver:justification?")) {
                // The alignment key must name an ALIGNMENT constant, defaulting to LEFT.
                String value = urlParsingTool.getStringExtra("alignment", "LEFT");
                cpclCommand.addJustification(ALIGNMENT.valueOf(value));
            } else if (url.contains("printserver:poprint")) {
                cpclCommand.addPoPrint();
            }else {
                /* 统一解析通用指令 */
                super.parsing(url);
            }
        } catch (Exception e) {
            // This catches IllegalArgumentException from valueOf and NumberFormatException from
            // hex, so such a url adds nothing and construction still succeeds.
            e.printStackTrace();
        }

    }

    @Override
    public void addText(UrlParsingTool urlParsingTool) {
        //font,x,y size
        String font = urlParsingTool.getStringExtra("font", "FONT_1");
        int x = urlParsingTool.getIntExtra("x", 0);
        int y = urlParsingTool.getIntExtra("y", 0);
        String text = urlParsingTool.getStringExtra("value", "");
        // The same keys and fixed 1 as the rotated text branches, but unrotated.
        cpclCommand.addText(TEXT_FONT.valueOf(font), 1, x, y, text);
    }

    @Override
    public void addBitmap(UrlParsingTool urlParsingTool) {
    }

    @Override
    public void qrcode(UrlParsingTool urlParsingTool) {
        // ecc u mode
        String ecc = urlParsingTool.getStringExtra("level", "L");
        String mode = urlParsingTool.getStringExtra("mode", "A");
        int x = urlParsingTool.getIntExtra("x", 0);
        int y = urlParsingTool.getIntExtra("y", 0);
        // When absent, m defaults to 2 and u defaults to 6.
        int m = urlParsingTool.getIntExtra("m", 2);
        int u = urlParsingTool.getIntExtra("u", 6);
        String qrcode = urlParsingTool.getStringExtra("value", "");
        // level and mode must exactly match QRCODE_LEVEL and MODE constant names; for example,
        // level "X" throws and is caught in parsing.
        cpclCommand.addBQrcode(QRCODE_LEVEL.valueOf(ecc), MODE.valueOf(mode), x, y, m, u, qrcode);
    }

    @Override
    public void barcode(UrlParsingTool urlParsingTool) {
        // The key is spelled "orizontal"; only "vertical", in any case, changes the command.
        String orizontal = urlParsingTool.getStringExtra("orizontal", "horizontal");
        String type = urlParsingTool.getStringExtra("type", "CODE128");
        // The ratio name must match a BARCODERATIO constant, defaulting to TpointF1.
        String ratio = urlParsingTool.getStringExtra("ratio", "TpointF1");

        int width = urlParsingTool.getIntExtra("width", 0);
        int height = urlParsingTool.getIntExtra("height", 0);
        int x = urlParsingTool.getIntExtra("x", 0);
        int y = urlParsingTool.getIntExtra("y", 0);

        String content = urlParsingTool.getStringExtra("value", "");
        // width,height
        cpclCommand.addBarcode(COMMAND.valueOf(barcodeCommand(orizontal)), BARCODETYPE.valueOf(type), width, BARCODERATIO.valueOf(ratio), height, x, y, content);
    }

    /**
     * For example "Vertical" gives VBARCODE, while "horizontal" or any other text gives BARCODE.
     */
    private String barcodeCommand(String orizontal) {
        if (orizontal.equalsIgnoreCase("vertical")) {
            return "VBARCODE";
        }
        return "BARCODE";
    }

    @Override
    public void print(UrlParsingTool urlParsingTool) {
        cpclCommand.addPrint();
    }


    @Override
    public void hex(UrlParsingTool urlParsingTool) {
        String hex = urlParsingTool.getStringExtra("value", "");
        // Only non-empty, even-length strings are converted; odd lengths add nothing. For example
        // "1B40" becomes the two bytes 0x1B and 0x40.
        if (hex.length() > 0 && hex.length() % 2 == 0) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0, y = 0; i < hex.length(); i += 2, y++) {
                // Each pair parses in base 16 to 0..255, and the byte cast wraps values above 127,
                // so "FF" is stored as -1. A non-hex pair throws, which parsing catches.
                bytes[y] = (byte) Integer.parseInt(String.valueOf(hex.charAt(i)) + String.valueOf(hex.charAt(i + 1)), 16);
            }
            cpclCommand.addUserCommand(bytes);
        }
    }

    @Override
    public Vector<Byte> getCommand() {
        // Returns CpclCommand's buffer of the commands added while the constructor parsed.
        return cpclCommand.getCommand();
    }
}
