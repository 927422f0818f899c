package app.zentezo;

import com.bytedance.frameworks.baselib.network.http.parser.StreamParser;
import com.bytedance.mobsec.matrix.utils.m.TN;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttnet.utils.RetrofitUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class HttpFetcher extends NetworkBridge {
    private String findHeaderValue(List<Header> list) {
        if (list != null && list.size() > 0) {
            for (Header header : list) {
                if (header != null && ((String) Bridge.invoke(16777217, 0, 0, "", new byte[0])).equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    private Object[] doRequest(String str, byte[] bArr, String str2, String str3, String debug, boolean isPost) {
        int i = -1;
        OutputStream output = null;
        InputStream inputStream = null;
        Object obj = null;
        SsResponse execute = null;
        Call<TypedInput> call = null;
        BaseMonitor.Attempt attempt = new BaseMonitor.Attempt();
        try {
            ArrayList<Header> arrayList = new ArrayList<>();

            arrayList.add(new Header((String) Bridge.invoke(16777217, 0, 0, "", new byte[0]), ((String) Bridge.invoke(16777217, 0, 0, "", new byte[0])) + str2));
            arrayList.add(new Header((String) Bridge.invoke(16777217, 0, 0, "", new byte[0]), (String) Bridge.invoke(16777217, 0, 0, "", new byte[0])));
            arrayList.add(new Header((String) Bridge.invoke(16777217, 0, 0, "", new byte[0]), (String) Bridge.invoke(16777217, 0, 0, "", new byte[0])));
            arrayList.add(new Header((String) Bridge.invoke(16777217, 0, 0, "", new byte[0]), (String) Bridge.invoke(16777217, 0, 0, "", new byte[0])));

            if (str3 != null && str3.trim().length() > 0) {
                arrayList.add(new Header((String) Bridge.invoke(16777217, 0, 0, "", new byte[0]), str3));
            }


            TN api = RetrofitUtils.getSsRetrofit(str).create(TN.class);

            call = isPost ? api.p1(str, arrayList, new TypedByteArray((String) Bridge.invoke(16777217, 0, 0, "", new byte[0]), bArr)) : api.p2(str, arrayList);
            attempt.start(str);
            execute = call.execute();
            obj = execute;
            i = execute.code();
            attempt.onResponse(findHeaderValue(execute.headers()), i);

            if (debug != null) {
                output = new FileOutputStream(debug);
            } else {
                output = new ByteArrayOutputStream();
            }
            inputStream = ((TypedInput) execute.body()).in();
            byte[] bArr2 = new byte[1024];
            while (true) {
                int read = inputStream.read(bArr2, 0, 1024);
                if (read <= 0) {
                    break;
                }
                output.write(bArr2, 0, read);
            }
            output.flush();
            if (output instanceof ByteArrayOutputStream) {
                obj = ((ByteArrayOutputStream) output).toByteArray();
            } else {
                obj = null;
            }
        } catch (Throwable th) {
            // Reports the failed attempt and releases whatever was opened
            try {
                String value = (String) Bridge.invoke(16777217, 0, 0, "", new byte[0]);
                String str4 = null;
                if (obj != null) {
                    str4 = this.findHeaderValue(execute.headers());
                }
                attempt.onError(str4, i);
            } finally {
                StreamParser.safeClose(inputStream);
                StreamParser.safeClose(output);
                if (call != null) {
                    call.cancel();
                }
            }
            return new Object[]{String.valueOf(i), null};
        }
        StreamParser.safeClose(inputStream);
        StreamParser.safeClose(output);
        call.cancel();
        return new Object[]{String.valueOf(i), obj};
    }

    @Override
    public Object[] get(String str, String str2, String str3) {
        return this.doRequest(str, (byte[]) null, str2, str3, (String) null, false);
    }

    @Override
    public Object[] post(String str, byte[] bArr, String str2, String str3) {
        return this.doRequest(str, bArr, str2, str3, (String) null, true);
    }

    @Override
    public Object[] getWithHeader(String str, String str2, String str3) {
        return this.doRequest(str, (byte[]) null, (String) null, str3, str2, false);
    }
}
