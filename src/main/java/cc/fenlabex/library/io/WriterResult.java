package cc.fenlabex.library.io;

/**
 * Result codes are negative constants from -1 to -12; each name states the condition it reports.
 */
public interface WriterResult {
    int SEND_ERROR = -1;// 发送失败
    int IO_IS_NULL = -2;// No打开
    int DATA_NULL = -3;// 发送内容为空
    int NORMAL = -4;// 开启串口成功
    int PRINT_HEAD_OVERHEATING = -5;// 打印头过热
    int LOW_POWER = -6;// 电池低压
    int PRINTER_OUT_OF_PAPER = -7;// 缺纸
    int NO_GAP_FOUND = -8;// 未发现间隙
    int CHARGE = -9;// 正在充电
    int PRINT_OPEN_COVER = -10;// 开盖
    int BLACK_MARK_ERROR = -11;// 黑标错误
    int OTHER = -12;// 未定义错误

    void other(int rs, byte[] status);

    void error(int rs);

    void normal();

    void sendFinish();
}
