/* Stand-in for the outside SDK class com.monitor.cloudmessage.CloudMessageManager (takes remote commands: a log request is answered from the registered log-file provider, other commands by the handler registered for their type); only the members this project calls, and handleCommand, where a command arrives. */
package com.monitor.cloudmessage;

import com.monitor.cloudmessage.callback.LogFileProvider;
import com.monitor.cloudmessage.command.CloudCommand;
import com.monitor.cloudmessage.entity.ProviderResult;
import com.monitor.cloudmessage.handler.impl.CloudRequest;
import com.monitor.cloudmessage.upload.CloudMessageSender;
import com.monitor.cloudmessage.upload.callback.FileListProvider;
import com.monitor.cloudmessage.upload.message.HeapDumpMessage;
import com.monitor.cloudmessage.upload.message.TextMessage;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudMessageManager {
    /** Answers one type of command; true when it took the command. */
    public interface CommandHandler {
        boolean handle(CloudRequest request, CloudCommand command);
    }

    private static volatile LogFileProvider sLogFileProvider;
    private static final Map<String, CommandHandler> sHandlers = new ConcurrentHashMap<>();

    private CloudMessageManager() {
    }

    public static void setLogFileProvider(LogFileProvider provider) {
        sLogFileProvider = provider;
    }

    public static void registerCommandHandler(String type, CommandHandler handler) {
        sHandlers.put(type, handler);
    }

    /** A command from the server; false when nothing takes it. A "log" command's params give its range in ms (start_time, end_time). */
    public static boolean handleCommand(CloudRequest request, CloudCommand command) {
        LogFileProvider provider = sLogFileProvider;
        if ("log".equals(command.getType()) && provider != null) {
            JSONObject params = command.getParams();
            final List<String> files = provider.getLogFiles(params.optLong("start_time"), params.optLong("end_time"), params);
            ProviderResult result = provider.getResult();
            if (result.isSuccess()) {
                CloudMessageSender.send(new HeapDumpMessage("log_alog", 0, false, command.getId(), new FileListProvider() {
                    @Override
                    public List<String> getFiles() {
                        return files;
                    }
                }, null));
            } else {
                TextMessage text = new TextMessage(0, false, command.getId(), null);
                text.setType(3);
                text.setContent(result.getMessage());
                CloudMessageSender.send(text);
            }
            return true;
        }
        CommandHandler handler = sHandlers.get(command.getType());
        return handler != null && handler.handle(request, command);
    }
}
