/*
 * Base for helpers that turn "printserver:" command strings into printer command bytes. The
 * constructor ignores its url, so each subclass must call parsing itself. parsing picks a handler
 * by substring in a fixed order: text, barcode, qrcode, print, hex. The first match wins, and an
 * unmatched string adds nothing.
 */
package cc.fenlabex.printservice.module;

import cc.fenlabex.printservice.tool.UrlParsingTool;

import java.util.Vector;

/**
 * @des 命令基础类封装
 */
abstract class BaseHelper {

    public BaseHelper(String url) {
    }

    protected void parsing(String url) {

        UrlParsingTool urlParsingTool = new UrlParsingTool(url);

        if (url.contains("printserver:text?")) {
            addText(urlParsingTool);
        } else if (url.contains("printserver:barcode?")) {
            barcode(urlParsingTool);
        } else if (url.contains("printserver:qrcode?")) {
            qrcode(urlParsingTool);
        } else if (url.contains("printserver:print")) {
            print(urlParsingTool);
        } else if (url.contains("printserver:hex?")) {
            hex(urlParsingTool);
        }
    }


    public abstract Vector<Byte> getCommand();


    public abstract void qrcode(UrlParsingTool urlParsingTool);

    public abstract void addText(UrlParsingTool urlParsingTool);

    public abstract void addBitmap(UrlParsingTool urlParsingTool);

    public abstract void barcode(UrlParsingTool urlParsingTool);

    public abstract void print(UrlParsingTool urlParsingTool);

    public abstract void hex(UrlParsingTool urlParsingTool);


}
