/*
 * Checks the log path end to end: a line logged through Logger reaches a file under filesDir/alog,
 * and a "log" cloud command for a time range makes the provider registered at start reply. ask
 * builds the command and hands it to CloudMessageManager. It then joins every message logged under
 * the CloudMessageSender tag, and the assertions search that text for the sender's reply.
 * ShadowLog keeps logging for the whole test, so the second ask's text also holds the first reply,
 * which is why the checks use contains.
 */
package com.alvabex.android.tv.alog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.bytedance.common.utility.Logger;
import com.monitor.cloudmessage.CloudMessageManager;
import com.monitor.cloudmessage.command.CloudCommand;
import com.monitor.cloudmessage.handler.impl.CloudRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The file log ALogInitializer sets up at the start, and the provider it registers answering a server's log command. */
@RunWith(RobolectricTestRunner.class)
public class ALogInitializerTest {

    private static String ask(String id, long start, long end) throws Exception {
        CloudCommand command = new CloudCommand(id, "log", new JSONObject().put("start_time", start).put("end_time", end));
        // True means a handler accepted the "log" command type; the reply itself is read from the
        // sender's log.
        assertTrue(CloudMessageManager.handleCommand(new CloudRequest(), command));
        StringBuilder sent = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CloudMessageSender")) {
            sent.append(item.msg).append('\n');
        }
        return sent.toString();
    }

    @Test
    public void aLogCommandGetsTheFilesOfItsRangeOrNoLogs() throws Exception {
        long now = System.currentTimeMillis();
        Logger.i("ALogInitializerTest", "asked for by the server");

        // the provider flushes the lines into the log folder and hands over the files of the range
        String sent = ask("3", now - 60 * 1000, now + 60 * 1000);
        // Exactly one file is expected, which relies on this test's app data starting with an
        // empty log folder.
        File[] files = new File(BaseApplication.getInst().getFilesDir(), "alog").listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains(" I/ALogInitializerTest: asked for by the server\n"));
        // The reply for command 3 must list that very file, so the range from one minute before to
        // one minute after now caught today's file.
        assertTrue(sent, sent.contains("HeapDumpMessage{log_alog, command=3, files=[" + files[0] + "], flag=false}"));

        // The range runs from 48 hours ago to 24 hours ago and holds no log file, so the provider
        // answers with a text message instead of a file list.
        sent = ask("4", now - 2 * 24 * 3600 * 1000L, now - 24 * 3600 * 1000L);
        assertTrue(sent, sent.contains("TextMessage{command=4, type=3, content=本地未找到该时间段的ALog日志文件}"));
    }
}
