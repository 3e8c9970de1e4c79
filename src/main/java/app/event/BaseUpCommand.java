package app.event;

/**
 * An outbound command for the dispatch server, posted on the EventBus: the send method
 * ("sBaseUpCmdJson" or "sBaseUpCmdStr"), service id, command id, the data text, and whether it is
 * marked.
 */
public class BaseUpCommand {
    public final String method;
    public final String svcId;
    public final String cmd;
    public final String data;
    public final boolean isMark;

    public BaseUpCommand(String method, String svcId, String cmd, String data, boolean isMark) {
        this.method = method;
        this.svcId = svcId;
        this.cmd = cmd;
        this.data = data;
        this.isMark = isMark;
    }
}
