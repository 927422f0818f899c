/*
 * Answers a cloud command by listing heap dump files in the app cache's dumps directory and
 * sending their paths through CloudMessageSender, tied to the command's id. If the directory
 * cannot be listed, or anything in the attempt throws, a text message linked to the same command
 * is sent instead. uploadHeapDumps returns true whenever it returns, and it never uses its request
 * argument.
 */
package com.alvabex.jupiter;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.monitor.cloudmessage.command.CloudCommand;
import com.monitor.cloudmessage.handler.impl.CloudRequest;
import com.monitor.cloudmessage.upload.callback.FileListProvider;
import com.monitor.cloudmessage.upload.message.HeapDumpMessage;
import com.monitor.cloudmessage.upload.message.TextMessage;
import com.monitor.cloudmessage.upload.CloudMessageSender;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class HeapDumpReporter {

    /**
     * 触发重传 oom 日志
     */
    public static boolean uploadHeapDumps(CloudRequest request, CloudCommand cloudCmd){

        try {
            String dumpPath = BaseApplication.getInst().getCacheDir() + File.separator + "dumps";
            // Only names ending in .hprof pass the filter. listFiles yields null when the
            // directory is missing or unreadable. It yields an empty array when the directory has
            // no such files, and in that case a message with an empty path list is still sent.
            final File[] dumpFiles = new File(dumpPath).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".hprof")) {
                        return true;
                    }
                    return  false;
                }
            });

            if(dumpFiles == null){
                reportMessage("dumpFile不存在",cloudCmd);
                return  true;
            }

            HeapDumpMessage message = new HeapDumpMessage("log_heap_oom", 0, false, cloudCmd.getId(),
                    new FileListProvider() {
                        @Override
                        public List<String> getFiles() {
                            ArrayList<String> files = new ArrayList<>();
                            for (File dumpFile : dumpFiles) {
                                files.add(dumpFile.getAbsolutePath());
                            }
                            return files;
                        }
                    }, null);
            message.setFlag(true);
            CloudMessageSender.send(message);

        } catch (Throwable throwable) {
            reportMessage("当前云控指令已被sdk禁用", cloudCmd);
        }
        return true;

    }

    public static void reportMessage(String msg,CloudCommand cloudCmd){
        // The message takes the command's id, so a null cloudCmd throws here.
        TextMessage text=new TextMessage(0,false,cloudCmd.getId(),null);
        text.setType(3);
        text.setContent(msg);
        CloudMessageSender.send(text);
    }

}
