/*
 * Builds Retrofit services on top of the shared RetrofitUtils helpers with a Gson converter, and
 * manages the global interceptor list. Loading the class registers one interceptor before any
 * service is built.
 */
package com.alvabex.android.common.businesslib.common.network;

import com.bytedance.frameworks.baselib.network.http.retrofit.converter.gson.GsonConverterFactory;
import com.bytedance.retrofit2.Retrofit;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.alvabex.retrofit2.adapter.lightrx.LightRxCallAdapterFactory;

public final class XGRetrofitUtils {
	static {
		RetrofitUtils.addInterceptor(new com.bytedance.apm.o.a_2());
	}

	private XGRetrofitUtils() {
	}

	public static synchronized <S> S createSsService(String baseUrl, Class<S> c) {
		// Each call builds its Retrofit through createSsRetrofit; createSsNewService differs only
		// by adding the LightRx call adapter factory.
		return RetrofitUtils.createService(RetrofitUtils.createSsRetrofit(baseUrl, null, GsonConverterFactory.create()), c);
	}

	public synchronized static Retrofit getSsRetrofit(String url) {
		return RetrofitUtils.getSsRetrofit(url);
	}

	public static synchronized <S> S createSsNewService(String baseUrl, Class<S> c) {
		return RetrofitUtils.createService(RetrofitUtils.createSsRetrofit(baseUrl, null, GsonConverterFactory.create(), LightRxCallAdapterFactory.create()), c);
	}

	public static void add(Interceptor i) {
		// Removing i first means a repeated add re-registers it rather than only appending again.
		RetrofitUtils.removeInterceptor(i);
		RetrofitUtils.addInterceptor(i);
	}

	public static void remove(Interceptor i) {
		RetrofitUtils.removeInterceptor(i);
	}

}
