/*
 * Sends log text to a debug-protocol client as output events: trace uses category stdout, error
 * uses stderr and console uses console. Every message is dropped until initialize has run, and
 * also while the stored client is null. Each message that is sent is prefixed with the UTC time of
 * day plus "::" and ends with a newline. A group marker set by startGroup, collapseGroup or
 * endGroup rides on the next message sent and is then cleared. All state is static, so one client
 * serves the whole process.
 */
package gem.debugserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.OutputEventArgumentsGroup;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

public final class LOGGER
{
    private final static boolean _DEBUG = true;         // heavy debugging on by default
    private final static boolean _ERROR = true;         // basic error tracing on by default
    
    private static IDebugProtocolClient client = null;
    /**
     * Stays true once set, even if initialize is later called with null; SendMsg then still drops
     * output because the client is null.
     */
    private static boolean isInitializedOnce = false;
    private static OutputEventArgumentsGroup group = null;
    private static DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
    
    private LOGGER()
    {
        // Private CTOR to prevent instantiation
    }
    
    public static void initialize(IDebugProtocolClient init_client)
    {
        LOGGER.client = init_client;
        LOGGER.isInitializedOnce = true;
        // The time zone is set here, and no message can be sent before initialize runs, so every
        // timestamp is UTC.
        LOGGER.formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static void startGroup()
    {
        // Only the most recent of the three group calls counts, since each one overwrites the
        // pending marker.
        LOGGER.group = OutputEventArgumentsGroup.START;
    }

    public static void collapseGroup()
    {
        LOGGER.group = OutputEventArgumentsGroup.START_COLLAPSED;
    }

    public static void endGroup()
    {
        LOGGER.group = OutputEventArgumentsGroup.END;
    }

    public static void trace( String msg)
    {
        if (LOGGER._DEBUG)
            SendMsg( "stdout", msg);
    }
    public static void error( String msg)
    {
        if (LOGGER._ERROR)
            SendMsg( "stderr", msg);
    }
    public static void console( String msg)
    {
        SendMsg( "console", msg);
    }

    static private void SendMsg( String category, String msg)
    {
        if (!isInitializedOnce)
            return;
        if (client != null)
        {
            Date date = new Date(System.currentTimeMillis());
            String date_formatted = formatter.format(date);
            client.output( buildOutput( category, date_formatted+"::"+msg+"\n", group));
            // Clears the marker so that a group start or end applies to exactly one output event.
            group = null;
        }
    }

    /**
     * The group is set on the event only when non-null, so a plain message carries no group field.
     */
    static public OutputEventArguments buildOutput( String category, String message, OutputEventArgumentsGroup group)
    {
        final OutputEventArguments response = new OutputEventArguments();
        response.setCategory( category);
        response.setOutput( message);
        if (group != null)
            response.setGroup( group);
        return response;
    }
}
