/*
 * Placeholder TSPL helper whose handlers are all empty and whose getCommand returns null. Its
 * constructor never calls parsing, so no url is processed. Callers therefore receive null rather
 * than a command buffer.
 */
package cc.fenlabex.printservice.module;

import cc.fenlabex.printservice.tool.UrlParsingTool;

import java.util.Vector;

/**
 * @des TSPL 命令解析实现类
 */
public class TsplHelper extends BaseHelper {

    public TsplHelper(String parameter) {
        super(parameter);
    }

    @Override
    public void qrcode(UrlParsingTool urlParsingTool) {

    }

    @Override
    public void addText(UrlParsingTool urlParsingTool) {

    }

    @Override
    public void addBitmap(UrlParsingTool urlParsingTool) {

    }

    @Override
    public void barcode(UrlParsingTool urlParsingTool) {

    }

    @Override
    public Vector<Byte> getCommand() {
        // Returns null rather than an empty vector.
        return null;
    }

    @Override
    public void print(UrlParsingTool urlParsingTool) {

    }

    @Override
    public void hex(UrlParsingTool urlParsingTool) {

    }
}
