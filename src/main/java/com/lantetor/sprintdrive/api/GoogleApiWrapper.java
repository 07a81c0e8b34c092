/*
 * Wraps a Retrofit client for Google Maps and offers asynchronous directions and reverse-geocode
 * calls. Both calls use the api built in the constructor and add the fixed key. Each returns at
 * once and passes the reply to the caller's callback.
 */
package com.lantetor.sprintdrive.api;

import android.content.Context;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GoogleApiWrapper
{
	private static final String TAG = GoogleApiWrapper.class.getSimpleName();
	private static final String BASE_URL = "https://maps.googleapis.com";
	private GoogleApi api;
	private static final String API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";
	public GoogleApiWrapper(Context context)
	{
		// The host comes from the sprintdrive.googleUrl system property if it is set, else the
		// Maps host, and Gson parses each reply.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(System.getProperty("sprintdrive.googleUrl", BASE_URL))
				.addConverterFactory(GsonConverterFactory.create())
				.client(new OkHttpClient.Builder()
						.build())
				.build();

		api = retrofit.create(GoogleApi.class);
	}
	public final void getDirections(String originLat, String originLng, String destLat, String destLng, Callback<GMapDirectionsResponse> callback){
		// Each point is joined as lat,lng; for example 40.1 and -74.2 give 40.1,-74.2. Sensor is
		// always sent as false.
		Call<GMapDirectionsResponse> call = api.getDirections(originLat + "," + originLng, destLat + "," + destLng, false, API_KEY);
		call.enqueue(callback);
	}

	public final void reverseGeocode(String coords, Callback<GMapReverseGeoResponse> callback){
		Call<GMapReverseGeoResponse> call = api.reverseGeo(coords, API_KEY);
		call.enqueue(callback);
	}
}
