/*
 * Static helpers for courier package records, with no mutable state between calls. They format
 * labels, match scanned codes, and group packages that share a stop. They order a route greedily
 * by weighted distance and time-window scores, check addon rules for photo, signature and ID,
 * classify clients and barcodes by substrings and lengths, write tracking logs, and detect pending
 * uploads. sortPackages chains getDistanceScore, getTimeScore (which calls the pickup or delivery
 * scorer, then secondsBasedOnDistance) and getIndexOfPickupPackage. saveArrivedAtDestination and
 * saveProximity both funnel into saveTrackingLogForPackage, which reads the tracking-type table
 * and user data for each call.
 */
package com.lantetor.sprintdrive.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonCodes;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.DateRangeModel;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.models.DsaValidationStatsModel;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class PackageDataUtil {
	private static final String TAG=PackageDataUtil.class.getSimpleName();
	/**
	 * Distance normaliser in metres for getDistanceScore. A stop this far away scores 0 and a stop
	 * at the current position scores 1.
	 */
	private static final double MAX_DISTANCE=13500000;
	/**
	 * The three barcode lengths are the only lengths getDsaValidationStats and
	 * isValidDsaLabelLength accept. hasBarcodeForBergen also treats a 20-character barcode alone
	 * as a Bergen label.
	 */
	public static final int LENGTH_BARCODE_FEDEX=14;
	public static final int LENGTH_BARCODE_BERGEN=20;
	public static final int LENGTH_BARCODE_DHL=24;
	public static final String getFormattedNameWithNumber(final PackageDataModel current_sprint,final String default_value)
	{
		// When both name and phone are null or blank after trimming, the caller's default_value
		// comes back unchanged. The model itself must not be null, because its fields are read
		// straight away.
		String str=default_value;
		final String[] tokens={
				current_sprint.full_name,
				current_sprint.phone_number
		};
		StringBuilder builder=new StringBuilder("");
		// Tokens are joined in order, and any token after a non-empty one is wrapped in
		// parentheses. Full name " A B " with phone "123" gives "A B (123)". A blank name with
		// phone "123" gives just "123".
		for(int x=0;x<tokens.length;x++)
		{
			if(tokens[x]!=null)
			{
				String token=tokens[x].trim();
				if(token.length() > 0)
				{
					if(builder.length() > 0)
					{
						builder.append(" (" + token + ")");
					}
					else
					{
						builder.append(token);
					}
				}
			}
		}
		if(builder.length() > 0)
		{
			str=builder.toString();
		}
		return str;
	}
	
	public static final String getFormattedTrackingId(final Context context,final PackageDataModel pack)
	{
		String tracking_id="";
		if(pack != null)
		{
			// The id is the tracking identifier, a hyphen, then the numeric package id, so "TX"
			// and 42 give "TX-42". A null tracking_identifier is printed by String.format as the
			// text "null".
			tracking_id=String.format("%s-%s",pack.tracking_identifier,Long.toString(pack.package_id));
		}
		return(tracking_id);
	}
	
	public static final int checkScannedCode(final Context context,final PackageDataModel pack,final String scanned_code)
	{
		int pos_it=-1;
		String package_tracking_code=getFormattedTrackingId(context,pack);
		// Matching works both ways. First the scan is looked for inside the formatted id, so scan
		// "42" against "TX-42" returns 3. Only if that fails is the id looked for inside the scan,
		// so "XXTX-42" returns 2. Any result of -1 or more means a match, and an empty scan always
		// returns 0.
		pos_it=package_tracking_code.indexOf(scanned_code);
		if(pos_it < 0)
		{
			pos_it=scanned_code.indexOf(package_tracking_code);
		}
		return(pos_it);
	}
	
	public static List<PackageDataModel> getSimilarSprints(final Context context,final 
			List<PackageDataModel> packs,final PackageDataModel sample)
	{
		List<PackageDataModel> packs_out=new ArrayList<PackageDataModel>();
		// The sample and every candidate are compared on formatted address, full name and client
		// name, all ignoring case. A null client counts as an empty string on both sides. The
		// sample itself is returned too whenever it sits in packs.
		final String sample_address=AddressDataUtil.getFormattedAddress(sample,"");
		final String sample_name=sample.full_name;
		String sample_client=sample.client_name;
		if(sample_client == null)
			sample_client="";
		
		for(PackageDataModel pack:packs)
		{
			final String item_address=AddressDataUtil.getFormattedAddress(pack,"");
			final String item_name=pack.full_name;
			String item_client=pack.client_name;
			if(item_client == null)
				item_client="";
			
			if(
					item_address.equalsIgnoreCase(sample_address) && 
					item_name.equalsIgnoreCase(sample_name) &&
					item_client.equalsIgnoreCase(sample_client)
					)
			{
				// Among address and name matches, pickups and other non-delivery actions always
				// stay. A delivery stays only once isPickedUp reports it is no longer waiting for
				// pickup.
				if(
						pack.action_type.equalsIgnoreCase("delivery") == false || 
						PackageDataUtil.isPickedUp(pack) == true
						)
				{
					packs_out.add(pack);
				}
			}
		}
		return(packs_out);
	}
	
	/**
	 * Matches on the same three fields as getSimilarSprints, but with no pickup-status filter.
	 * Each comparison is logged so a failed match can be traced field by field.
	 */
	public static List<PackageDataModel> getDsaSimilarSprints(final Context context,final 
			List<PackageDataModel> packs,final PackageDataModel sample)
	{
		List<PackageDataModel> packs_out=new ArrayList<PackageDataModel>();
		final String sample_address=AddressDataUtil.getFormattedAddress(sample,"");
		final String sample_name=sample.full_name;
		String sample_client=sample.client_name;
		if(sample_client == null)
			sample_client="";
		
		for(PackageDataModel pack:packs)
		{
			final String item_address=AddressDataUtil.getFormattedAddress(pack,"");
			final String item_name=pack.full_name;
			String item_client=pack.client_name;
			if(item_client == null)
				item_client="";
			
			StringBuilder builder=new StringBuilder("");
			builder.append("referenceAddress=" + sample_address + ", formattedAddress=" + item_address);
			Log.d(TAG,builder.toString());
			builder=new StringBuilder("");
			builder.append("referenceName=" + sample_name + ", formattedName=" + item_name);
			Log.d(TAG,builder.toString());
			builder=new StringBuilder("");
			builder.append("referenceClientName=" + sample_client + ", formattedClientName=" + item_client);
			Log.d(TAG,builder.toString());
			if(
					item_address.equalsIgnoreCase(sample_address) && 
					item_name.equalsIgnoreCase(sample_name) &&
					item_client.equalsIgnoreCase(sample_client)
					)
			{
				builder=new StringBuilder("");
				builder.append("add pack " + pack.package_id);
				Log.d(TAG,builder.toString());
				packs_out.add(pack);
			}
		}
		return(packs_out);
	}
	
	public static float getDistance(final LatLng src,final LatLng dest)
	{
		float results[]={0.0f};
		// Location.distanceBetween writes the ellipsoidal distance in metres into results[0]. Only
		// the first slot is needed, because the bearings are not asked for.
		Location.distanceBetween(src.latitude,src.longitude,dest.latitude,dest.longitude,results);
		return(results[0]);
	}

	private static double getDistanceScore(final PackageDataModel pack,final LatLng src)
	{
		double score=0.0;
		// A package with a missing or empty coordinate scores 0, the same as a stop MAX_DISTANCE
		// away. A non-numeric coordinate makes Double.parseDouble throw.
		if(pack.latitude != null && pack.longitude != null)
		{
			if(pack.latitude.length() > 0 && pack.longitude.length() > 0)
			{
				LatLng pack_point=new LatLng(Double.parseDouble(pack.latitude),Double.parseDouble(pack.longitude));
				final float distance=getDistance(src,pack_point);
				// Linear closeness: 1,350,000 m gives (13,500,000 - 1,350,000) / 13,500,000 = 0.9.
				score=(MAX_DISTANCE - distance) / MAX_DISTANCE;
			}
		}
		return(score);
	}
	
	private static long secondsBasedOnDistance(final float distance)
	{
		double vehicle_avg_mph=26.57;
		// 26.57 mph times 0.44704 is about 11.878 m/s. The result is multiplied by 1000, so it is
		// in milliseconds, matching the millisecond timestamps it is added to. For example, 1000 m
		// gives about 84,190.
		final double vehicle_avg_mps=vehicle_avg_mph * 0.44704;
		return((long)((distance / vehicle_avg_mps) * 1000));
	}
	
	/**
	 * Returns 1 when the estimated arrival falls inside the pickup window and -1 for a null pack.
	 * Early arrival scores negative: the gap is divided by the time from shift start to the window
	 * start, so the score lies between -1 and 0 and grows with earliness. Late arrival is (end
	 * - arrival) / (shift end - end), also negative.
	 */
	private static double getPickupTimeScore(final PackageDataModel pack,final float distance,final long shift_start_time,final long shift_end_time,
			final TimeZone timezone)
	{
		double pickup_time_score=-1;
		if(pack != null)
		{
			// Arrival is estimated as shift_start_time plus the straight-line travel time. Callers
			// pass the simulated clock of the route being built, not the real shift start.
			final long expected_arrival_delta=secondsBasedOnDistance(distance);
			final double expected_arrival_time=shift_start_time + expected_arrival_delta;
			// The pickup window comes from parsing time_available into a one-day range in the
			// given timezone. All comparisons below are in epoch milliseconds.
			final DateRangeModel pickup_time_range=DateUtils.getOneDayRangeFromString(timezone,pack.time_available);
			final long pickup_start_time=pickup_time_range.getStart();
			final long pickup_end_time=pickup_time_range.getEnd();
			if(expected_arrival_time >= pickup_start_time && expected_arrival_time <= pickup_end_time)
			{
				pickup_time_score=1;
			}
			else if(expected_arrival_time < pickup_start_time)
			{
				pickup_time_score=((pickup_start_time - expected_arrival_time) / (pickup_start_time - shift_start_time)) * -1.0;
			}
			else
			{
				pickup_time_score=(pickup_end_time - expected_arrival_time) / (shift_end_time - pickup_end_time);
			}
		}
		return(pickup_time_score);
	}
	
	private static final double getDeliveryTimeScore(final PackageDataModel pack,final float distance,final long shift_start_time,final long shift_end_time,
			final TimeZone timezone)
	{
		// Stays -1 only for a null pack. A 1 means the estimated arrival falls inside the
		// delivery_time window, and the other branches derive a score from how far arrival is from
		// the window edges.
		double delivery_time_score=-1;
		if(pack != null)
		{
			final long expected_arrival_delta=secondsBasedOnDistance(distance);
			final double expected_arrival_time=shift_start_time + expected_arrival_delta;
			// The window is parsed from delivery_time, unlike pickups, which use time_available.
			final DateRangeModel delivery_time_range=DateUtils.getOneDayRangeFromString(timezone,pack.delivery_time);
			final long delivery_start_time=delivery_time_range.getStart();
			final long delivery_end_time=delivery_time_range.getEnd();
			if(expected_arrival_time >= delivery_start_time && expected_arrival_time <= delivery_end_time)
			{
				delivery_time_score=1;
			}
			else if(expected_arrival_time < delivery_start_time)
			{
				delivery_time_score=(delivery_start_time - expected_arrival_time) / delivery_start_time;
			}
			else
			{
				delivery_time_score=((delivery_end_time - expected_arrival_time)) / (shift_end_time - delivery_end_time);
			}
		}
		return(delivery_time_score);
	}
	
	private static double getTimeScore(final PackageDataModel pack,final LatLng src,final long shift_start_time,final long shift_end_time,
			final TimeZone timezone)
	{
		// Returns -1 when the package has no usable coordinates, so it then pulls the weighted
		// score down. Otherwise the action type decides the window: "delivery" in any case uses
		// the delivery scorer, and any other action uses the pickup scorer.
		double time_score=-1;
		if(pack.latitude != null && pack.longitude != null)
		{
			if(pack.latitude.length() > 0 && pack.longitude.length() > 0)
			{
				LatLng pack_point=new 
						LatLng(Double.parseDouble(pack.latitude),Double.parseDouble(pack.longitude));
				final float distance=getDistance(src,pack_point);
				if(pack.action_type.equalsIgnoreCase("delivery") == true)
				{
					time_score=getDeliveryTimeScore(pack,distance,shift_start_time,shift_end_time,timezone);
				}
				else
				{
					time_score=getPickupTimeScore(pack,distance,shift_start_time,shift_end_time,
							timezone);
				}
			}
		}
		return(time_score);
	}
	
	/**
	 * Finds the first entry that has the same package id and the action "pickup". sortPackages
	 * uses this to hold a delivery back while its pickup leg is still unsorted. A null list gives
	 * -1.
	 */
	private static int getIndexOfPickupPackage(final List<PackageDataModel> packs,final Long package_id)
	{
		int pos_it=-1;
		if(packs != null)
		{
			for(int x=0;x<packs.size();x++)
			{
				final PackageDataModel pack=packs.get(x);
				if(pack.package_id.compareTo(package_id) == 0 && 
						pack.action_type.equalsIgnoreCase("pickup") == true)
				{
					pos_it=x;
					break;
				}
			}
		}
		return(pos_it);
	}
	
	/**
	 * Greedy ordering. Each round scores every remaining package from the current simulated
	 * position and clock, appends the best one, then moves position and clock to that stop. The
	 * input list is copied, so it is never modified, and the output holds fresh copies made with
	 * the PackageDataModel copy constructor.
	 */
	public static final List<PackageDataModel> sortPackages(List<PackageDataModel> packs,final Location location,final double distance_ratio,
			final double time_ratio,final TimeZone timezone)
	{
		List<PackageDataModel> sorted_packs=new ArrayList<PackageDataModel>();
		double latitude=0,longitude=0;
		// Without a location, the route starts from (0, 0) and every distance score is measured
		// from there.
		if(location != null)
		{
			latitude=location.getLatitude();
			longitude=location.getLongitude();
		}
		if(packs != null && packs.size() > 0)
		{
			LatLng current_pos=new LatLng(latitude,longitude);
			final long shift_time=System.currentTimeMillis();
			// The shift runs from now to the end of the range that DateRangeModel builds around
			// now in the given timezone. shift_start_time is then advanced stop by stop while the
			// end stays fixed.
			DateRangeModel shift_range=new DateRangeModel(shift_time,timezone);
			long shift_start_time=shift_time;
			final long shift_end_time=shift_range.getEnd();
			StringBuilder strbuilder=new StringBuilder("");
			strbuilder.append("sortPackages ");
			strbuilder.append("shift=" + DateUtils.millisDateToString(timezone,shift_start_time,"MMMM dd, yyyy hh:mm a") + 
					" to " + DateUtils.millisDateToString(timezone,shift_end_time,"MMMM dd, yyyy hh:mm a"));
			strbuilder.append(", distRatio=" + distance_ratio);
			strbuilder.append(", timeRatio=" + time_ratio);
			strbuilder.append(", startPt=(" + latitude + ", " + longitude + ")");
			Log.d(TAG,strbuilder.toString());
			List<PackageDataModel> packs_local=new ArrayList<PackageDataModel>(packs);
			while(packs_local.size() > 0)
			{
				double package_score=-1;
				double max_score=-1;
				int pack_pos=-1;
				for(int x=0;x<packs_local.size();x++)
				{
					PackageDataModel pack=packs_local.get(x);
					final double dist_score=getDistanceScore(pack,current_pos);
					final double time_score=getTimeScore(pack,current_pos,shift_start_time,shift_end_time,timezone);
					// Weighted sum: with both ratios at 0.5, a distance score of 0.9 and a time
					// score of 1 give 0.95.
					package_score=(dist_score * distance_ratio) + (time_score * time_ratio);
					// The max_score == -1 test lets the first eligible candidate win even when its
					// score is very low or negative.
					if((package_score > max_score || max_score == -1))
					{
						// A delivery is eligible only while no pickup with the same package id
						// remains in packs_local. This puts every pickup ahead of its own
						// delivery.
						if(pack.action_type.equalsIgnoreCase("delivery") == false || 
								getIndexOfPickupPackage(packs_local,pack.package_id) <= -1)
						{
							max_score=package_score;
							pack_pos=x;
							// A score of 1.0 or more ends the scan early, so later packages are
							// not scored in this round. With ratios summing to 1, this needs both
							// a distance score and a time score of 1.
							if(max_score >= 1.0)
								break;
						}
					}
				}
				if(pack_pos > -1)
				{
					PackageDataModel next_package=packs_local.get(pack_pos);
					sorted_packs.add(new PackageDataModel(next_package));
					/*
					 * SUMMARY FOR PACK
					 */
					StringBuilder builder=new StringBuilder("");
					// Missing coordinates default to "0", so such a stop moves the simulated
					// position to (0, 0) for the next round.
					String next_pos_latitude="0";
					String next_pos_longitude="0";
					if(next_package.latitude != null)
					{
						if(next_package.latitude.length() > 0)
						{
							next_pos_latitude=next_package.latitude;
						}
					}
					if(next_package.longitude != null)
					{
						if(next_package.longitude.length() > 0)
						{
							next_pos_longitude=next_package.longitude;
						}
					}
					final LatLng next_pos=new LatLng(Double.parseDouble(next_pos_latitude),Double.parseDouble(next_pos_longitude));
					final float next_distance=getDistance(current_pos,next_pos);
					// The travel time for this leg is measured from the previous stop, not from
					// the route start, so arrival times build up along the route.
					final long expected_arrival_time_delta=secondsBasedOnDistance(next_distance);
					current_pos=next_pos;
					// Advance the simulated clock to the arrival at this stop
					shift_start_time+=expected_arrival_time_delta;
					// Formats the score with up to ten decimal places for the debug summary.
					DecimalFormat formatter=new DecimalFormat("#.##########");
					if(next_package.action_type.equalsIgnoreCase("delivery"))
					{
						final DateRangeModel delivery_time_range=DateUtils.getOneDayRangeFromString(timezone,next_package.delivery_time);
						builder.append("Package: " + next_package.package_id + 
								String.format(" (%s, %s)",next_pos_latitude,next_pos_longitude) + 
								"\nType: Delivery\nAddress: " + AddressDataUtil.getFormattedAddress(next_package,"N/A") + 
								"\nScore: " + formatter.format(max_score) + 
								"\nArrival Time: " + DateUtils.millisDateToString(timezone,shift_start_time,"MMMM dd, yyyy hh:mm a") +
								"\nDelivery Time: " + DateUtils.millisDateToString(timezone,delivery_time_range.getStart(),"MMMM dd, yyyy hh:mm a") + 
								" - " + DateUtils.millisDateToString(timezone,delivery_time_range.getEnd(),"MMMM dd, yyyy hh:mm a"));
					}
					else
					{
						final DateRangeModel pickup_time_range=DateUtils.getOneDayRangeFromString(timezone,next_package.time_available);
						builder.append("Package: " + next_package.package_id + 
								String.format(" (%s, %s)",next_pos_latitude,next_pos_longitude) + 
								"\nType: Pickup\nAddress: " + AddressDataUtil.getFormattedAddress(next_package,"N/A") + 
								"\nScore: " + formatter.format(max_score) + 
								"\nArrival Time: " + DateUtils.millisDateToString(timezone,shift_start_time,"MMMM dd, yyyy hh:mm a") +
								"\nPickup Time: " + DateUtils.millisDateToString(timezone,pickup_time_range.getStart(),"MMMM dd, yyyy hh:mm a") + 
								" - " + DateUtils.millisDateToString(timezone,pickup_time_range.getEnd(),"MMMM dd, yyyy hh:mm a"));
					}
					Log.d(TAG,builder.toString());
					// Removing the chosen package is what moves the outer loop toward an empty
					// list.
					packs_local.remove(pack_pos);
				}
			}
		}
		return(sorted_packs);
	}
	
	public static final boolean isPhotoRequired(final Context context,final List<FinishSprintGroupItemModel> packs)
	{
		boolean is_photo_required=false;
		// Reads the addon catalog for the user's operating location. An empty catalog means no
		// addon can require a photo, so the answer is false.
		AppData app_data=AppData.getInstance();
		SprintDriveDb databaseHandle=SprintDriveDb.getInstance(context);
		HashMap<Long,AddonModel> addon_map=databaseHandle.getAddonMap(app_data.getUserData().operating_location_id);
		if(addon_map.size() > 0)
		{
			for(int x=0;x<packs.size();x++)
			{
				// Every entry must be a FinishSprintDeliveryGroupItemModel, or the cast throws
				// ClassCastException. Only scanned items are checked.
				FinishSprintDeliveryGroupItemModel delivery_item=(FinishSprintDeliveryGroupItemModel)packs.get(x);
				if(delivery_item.is_scanned == true)
				{
					List<PackageAddonModel> package_addons=delivery_item.pack.addons;
					if(package_addons.size() > 0)
					{
						final Iterator<PackageAddonModel> package_addon_iterator=package_addons.iterator();
						while(package_addon_iterator.hasNext())
						{
							final PackageAddonModel item=package_addon_iterator.next();
							final AddonModel addon=addon_map.get(item.addon_id);
							// Returns true at the first addon on a scanned item whose catalog
							// entry has photo_required above 0. Addon ids missing from the catalog
							// are ignored.
							if(addon != null && addon.photo_required > 0)
								return(true);
						}
					}
				}
			}
		}
		return(is_photo_required);
	}
	
	/**
	 * Same walk as isPhotoRequired, but the answer is true when any scanned item carries a catalog
	 * addon with signature_required above 0.
	 */
	public static final boolean isSignatureRequired(final Context context,final List<FinishSprintGroupItemModel> packs)
	{
		boolean is_signature_required=false;
		AppData app_data=AppData.getInstance();
		SprintDriveDb databaseHandle=SprintDriveDb.getInstance(context);
		HashMap<Long,AddonModel> addon_map=databaseHandle.getAddonMap(app_data.getUserData().operating_location_id);
		if(addon_map.size() > 0)
		{
			for(int x=0;x<packs.size();x++)
			{
				// Entries must be FinishSprintDeliveryGroupItemModel instances, as in
				// isPhotoRequired. Unscanned items cannot trigger the requirement.
				FinishSprintDeliveryGroupItemModel delivery_item=(FinishSprintDeliveryGroupItemModel)packs.get(x);
				if(delivery_item.is_scanned == true)
				{
					List<PackageAddonModel> package_addons=delivery_item.pack.addons;
					if(package_addons.size() > 0)
					{
						final Iterator<PackageAddonModel> package_addon_iterator=package_addons.iterator();
						while(package_addon_iterator.hasNext())
						{
							final PackageAddonModel item=package_addon_iterator.next();
							final AddonModel addon=addon_map.get(item.addon_id);
							if(addon != null && addon.signature_required > 0)
								return(true);
						}
					}
				}
			}
		}
		return(is_signature_required);
	}
	
	/**
	 * Same walk as isPhotoRequired, keyed on id_required instead. It returns true at the first
	 * matching addon on a scanned item.
	 */
	public static final boolean isIdentificationRequired(final Context context,final List<FinishSprintGroupItemModel> packs)
	{
		boolean is_id_required=false;
		AppData app_data=AppData.getInstance();
		SprintDriveDb databaseHandle=SprintDriveDb.getInstance(context);
		HashMap<Long,AddonModel> addon_map=databaseHandle.getAddonMap(app_data.getUserData().operating_location_id);
		if(addon_map.size() > 0)
		{
			for(int x=0;x<packs.size();x++)
			{
				FinishSprintDeliveryGroupItemModel delivery_item=(FinishSprintDeliveryGroupItemModel)packs.get(x);
				if(delivery_item.is_scanned == true)
				{
					List<PackageAddonModel> package_addons=delivery_item.pack.addons;
					if(package_addons.size() > 0)
					{
						final Iterator<PackageAddonModel> package_addon_iterator=package_addons.iterator();
						while(package_addon_iterator.hasNext())
						{
							final PackageAddonModel item=package_addon_iterator.next();
							final AddonModel addon=addon_map.get(item.addon_id);
							if(addon != null && addon.id_required > 0)
								return(true);
						}
					}
				}
			}
		}
		return(is_id_required);
	}
	
	public static boolean isPickedUp(final PackageDataModel pack)
	{
		// Defaults to true, so a null package, a null action type, any non-delivery action, and a
		// delivery with no tracking code all count as picked up.
		boolean is_pickedup=true;
		if(pack != null)
		{
			String action_type=pack.action_type;
			StringBuilder builder=new StringBuilder("");
			builder.append("isPickedUp action_type=" + action_type);
			Log.d(TAG,builder.toString());
			if(action_type != null)
			{
				if(pack.action_type.equalsIgnoreCase("delivery") == true)
				{
					String package_tracking_log_type_code=pack.package_tracking_log_type_code;
					if(package_tracking_log_type_code != null)
					{
						if(package_tracking_log_type_code.length() > 0)
						{
							builder=new StringBuilder("");
							builder.append("isPickedUp package_tracking_log_type_code=" + package_tracking_log_type_code);
							Log.d(TAG,builder.toString());
							// Only a delivery whose latest tracking code is WAITING_PICKUP or
							// PROCESSING (case-insensitive) counts as not yet picked up.
							if(
									package_tracking_log_type_code.equalsIgnoreCase(TrackingLogType.WAITING_PICKUP.getValue()) == true || 
									package_tracking_log_type_code.equalsIgnoreCase(TrackingLogType.PROCESSING.getValue()) == true
									)
							{
								is_pickedup=false;
							}
						}
					}
				}
			}
		}
		else
		{
			Log.d(TAG,"isPickedUp package is null");
		}
		return(is_pickedup);
	}
	
	public static boolean hasNotes(final Context context,final PackageDataModel pack)
	{
		boolean has_notes=false;
		// Without stored user data, the addon catalog cannot be read and the result is false.
		UserData user_data=UserDataUtils.getUserData(context);
		if(user_data != null)
		{
			SprintDriveDb databaseHandle=SprintDriveDb.getInstance(context);  
			HashMap<Long,AddonModel> addon_map=databaseHandle.getAddonMap(user_data.operating_location_id);
			int total_notes=0;
			if(pack.addons != null)
			{
				for(PackageAddonModel package_addon:pack.addons)
				{
					AddonModel addon=addon_map.get(package_addon.addon_id);
					if(addon != null)
					{
						// ADDRESS-code addons are not counted as notes. Any other catalog addon
						// with a non-blank description adds one note.
						if(addon.addon_code.equalsIgnoreCase(AddonCodes.ADDRESS.getValue()) == false)
						{
							if(addon.description != null && addon.description.trim().length() > 0)
							{
								total_notes++;
							}
						}
					}
				}
			}
			// Package notes and address notes each add one more when non-blank. Any total above
			// zero is enough.
			if(pack.package_notes != null && pack.package_notes.trim().length() > 0)
			{
				total_notes++;
			}
			if(pack.address_notes != null && pack.address_notes.trim().length() > 0)
			{
				total_notes++;
			}
			if(total_notes > 0)
				has_notes=true;
		}
		return(has_notes);
	}
	
	public static final boolean isMultiStage(final Context context,final PackageDataModel pack)
	{
		boolean is_multistaged=false;
		if(context != null && pack != null)
		{
			// A package counts as multi-stage whenever active_step is 0 or higher, so -1 means
			// single-stage.
			if(pack.active_step > -1)
				is_multistaged=true;
		}
		return(is_multistaged);
	}

	public static final List<PackageAddonModel> getNonMultiStageAddon(final Context context,final PackageDataModel pack)
	{
		// Returns an empty list if the context, package, database, user data, catalog or addon
		// list is missing.
		List<PackageAddonModel> results=new ArrayList<PackageAddonModel>();
		if(context != null && pack != null)
		{
			SprintDriveDb databaseHandle=SprintDriveDb.getInstance(context);
			if(databaseHandle != null)
			{
				UserData user_data=UserDataUtils.getUserData(context);
				if(user_data != null)
				{
					HashMap<Long,AddonModel> addon_map=databaseHandle.getAddonMap(user_data.operating_location_id);
					if(addon_map != null)
					{
						List<PackageAddonModel> package_addons=pack.addons;
						if(package_addons != null)
						{
							for(PackageAddonModel addon:package_addons)
							{
								// Package addons whose id is not in the catalog are dropped. Those
								// with the ADDRESS code are left out too. The rest keep their
								// order.
								AddonModel addon_model=addon_map.get(addon.addon_id);
								if(addon_model != null)
								{
									if(addon_model.addon_code.equalsIgnoreCase(AddonCodes.ADDRESS.getValue()) == false)
									{
										results.add(addon);
									}
								}
							}
						}
					}
				}
			}
		}
		return(results);
	}
	
	public static final String getCurrentDeliveryDate(final Context context)
	{
		AppSettingsModel setting=AppSettingsModel.getInstance(context);
        long currentTime=System.currentTimeMillis();
        // The delivery date is today as "yyyy-MM-dd" in the timezone from the app settings, not
        // the device zone. The full timestamp is logged only for tracing.
        String delivery_date=DateUtils.millisDateToString(setting.getTimezone(),currentTime,"yyyy-MM-dd");
        StringBuilder builder=new StringBuilder("");
        builder.append("Current Time=" + 
        		DateUtils.millisDateToString(setting.getTimezone(),currentTime,"yyyy-MM-dd HH:mm:ss"));
        Log.d(TAG,builder.toString());
        return(delivery_date);
	}
	
	public static final int countValidForBatchPickup(final List<DispatchFedExPackagesItem> packages)
	{
		int total=0;
		if(packages != null)
		{
			for(DispatchFedExPackagesItem parcel:packages)
			{
				// Any non-null package_id counts, including an empty string. This differs from
				// getDsaValidationStats, which counts an empty id as not scanned.
				if(parcel.package_id != null)
				{
					total++;
				}
			}
		}
		return(total);
	}
	
	public static final boolean hasPackageForBergen(final FinishSprintModel group)
	{
		boolean has_bergen=false;
		if(group != null)
		{
			List<FinishSprintGroupItemModel> packs=group.packs;
			if(packs != null)
			{
				for(FinishSprintGroupItemModel pack:packs)
				{
					if(pack.is_scanned)
					{
						PackageDataModel package_data=pack.pack;
						if(package_data != null)
						{
							if(package_data != null)
							{
								if(package_data.client_name != null)
								{
									// The check is a case-sensitive substring test on the client
									// name, so "BERGEN" must appear in capitals. Only scanned
									// items are checked.
									if(package_data.client_name.indexOf("BERGEN") > -1)
									{
										return(true);
									}
								}
							}
						}
					}
				}
			}
		}
		return(has_bergen);
	}
	
	public static final boolean hasPackageForFedEx(final FinishSprintModel group)
	{
		boolean for_fedex=false;
		if(group != null)
		{
			List<FinishSprintGroupItemModel> packs=group.packs;
			if(packs != null)
			{
				for(FinishSprintGroupItemModel pack:packs)
				{
					if(pack.is_scanned)
					{
						PackageDataModel package_data=pack.pack;
						if(package_data != null)
						{
							if(package_data != null)
							{
								if(package_data.client_name != null)
								{
									// Like hasPackageForBergen, this is case-sensitive and looks
									// only at scanned items whose client name contains "FEDEX".
									if(package_data.client_name.indexOf("FEDEX") > -1)
									{
										return(true);
									}
								}
							}
						}
					}
				}
			}
		}
		return(for_fedex);
	}
	
	public static final boolean isPackageForFedEx(final PackageDataModel pack)
	{
		boolean for_fedex=false;
		if(pack != null)
		{
			if(pack.client_name != null)
			{
				StringBuilder builder=new StringBuilder("");
				builder.append("isPackageForFedEx client_name=" + pack.client_name);
				Log.d(TAG,builder.toString());
				if(pack.client_name.length() > 0)
				{
					// Case-sensitive substring test. A null or empty client name gives false.
					if(pack.client_name.indexOf("FEDEX") > -1)
					{
						return(true);
					}
				}
			}
		}
		return(for_fedex);
	}
	
	public static final void saveArrivedAtDestination(final Context context,final 
			PackageDataModel pack)
	{
		// The package is dereferenced before any null check, so callers must pass a non-null
		// package. Only an ANTECH client on a pickup gets the client-specific arrival type, and
		// both string tests ignore case. Everything else is logged as ARRIVED.
		if(pack.client_name != null && pack.client_name.equalsIgnoreCase("ANTECH") && 
				pack.action_type != null && pack.action_type.equalsIgnoreCase("pickup"))
		{
			Log.d(TAG,"saveArrivedAtDestination ANTECH_ARRIVED_PICKUP");
			saveTrackingLogForPackage(context,pack,TrackingLogType.ANTECH_ARRIVED_PICKUP);
		}
		else
		{
			saveTrackingLogForPackage(context,pack,TrackingLogType.ARRIVED);
		}
	}
	
	public static final void saveProximity(final Context context,final List<PackageDataModel> packs)
	{
		if(context != null && packs != null)
		{
			// Writes one PROXIMITY log for each package in list order through
			// saveTrackingLogForPackage. A null context or list does nothing.
			Iterator<PackageDataModel> package_iterator=packs.iterator();
			while(package_iterator.hasNext())
			{
				PackageDataModel package_data=package_iterator.next();
				saveTrackingLogForPackage(context,package_data,TrackingLogType.PROXIMITY);
			}
		}
	}
	
	public static final void saveTrackingLogForPackage(final Context context,final PackageDataModel pack,
			final TrackingLogType tracking_log_type)
	{
		if(context != null && pack != null && tracking_log_type != null)
		{
			SprintDriveDb dbHandler=SprintDriveDb.getInstance(context);
			// The table maps a tracking type code to its database id as text. If the table, the
			// code entry, or a parseable id is missing, nothing is saved and no error reaches the
			// caller.
			Hashtable<String,String> tracking_log_types=dbHandler.getTrackingLogTypes();
			if(tracking_log_types != null)
			{
				String package_tracking_log_type_id_str=tracking_log_types.get(tracking_log_type.getValue());
				if(package_tracking_log_type_id_str != null)
				{
					Long package_tracking_log_type_id=null;
					try
					{
						package_tracking_log_type_id=Long.parseLong(package_tracking_log_type_id_str);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					if(package_tracking_log_type_id != null)
					{
						// Without a last known location, the log is stored at "0", "0". Speed is
						// always stored as 0.
						String latitude="0";
						String longitude="0";
						Location location=AppStateUtils.getLastLocation(context);
						if(location != null)
						{
							latitude=Double.toString(location.getLatitude());
							longitude=Double.toString(location.getLongitude());
						}
						PackageTrackingLogModel package_tracking_log=new PackageTrackingLogModel();
						Long package_id=pack.package_id;
						Long sprint_id=pack.sprint_id;
						package_tracking_log.package_id=package_id;
						package_tracking_log.sprint_id=sprint_id;
						package_tracking_log.package_tracking_log_type_id=package_tracking_log_type_id;
						package_tracking_log.latitude=latitude;
						package_tracking_log.longitude=longitude;
						package_tracking_log.current_speed=0L;
						// The device time is taken from SprintDriveServerTime rather than the
						// device clock, as a decimal string of its current time.
						package_tracking_log.device_time=Long.toString(SprintDriveServerTime.getInstance(context).getCurrentTime(context));
						UserData user_data=UserDataUtils.getUserData(context);
						// A missing user ends the method after the log has been built but before
						// it is stored, because the driver id is needed as the owner.
						if(user_data == null)
							return;
						dbHandler.saveTrackingLog(user_data.driver_id,package_tracking_log);
					}
				}
			}
		}
	}
	
	public static final DsaValidationStatsModel getDsaValidationStats(final List<DispatchFedExPackagesItem> packages)
	{
		DsaValidationStatsModel stats=new DsaValidationStatsModel();
		if(packages != null)
		{
			if(packages.size() > 0)
			{
				List<String> validatedBarcodes=new ArrayList<String>();
				for(int x=0;x<packages.size();x++)
				{
					// For each non-null barcode: a length of 14, 20 or 24 counts it as scanned
					// when package_id is non-empty, otherwise as not scanned. Any other length
					// counts as overage. Null barcodes are skipped. For example, a 14-character
					// code with id "5", the same code again with no id, and a 10-character code
					// give scanned 1, not_scanned 1, overage 1, expected 1.
					final DispatchFedExPackagesItem parcel=packages.get(x);
					final String barcode=parcel.barcode;
					if(barcode != null)
					{
						if(barcode.length() == LENGTH_BARCODE_DHL || barcode.length() == LENGTH_BARCODE_BERGEN || 
								barcode.length() == LENGTH_BARCODE_FEDEX)
						{
							if(validatedBarcodes.contains(barcode) == false)
								validatedBarcodes.add(barcode);
							if(parcel.package_id != null)
							{
								if(parcel.package_id.length() > 0)
								{
									stats.scanned++;
								}
								else
								{
									stats.not_scanned++;
								}
							}
							else
							{
								stats.not_scanned++;
							}
						}
						else
						{
							stats.overage++;
						}
					}
				}
				// Expected counts distinct valid barcodes, so duplicates raise scanned or
				// not_scanned but not expected.
				stats.expected=validatedBarcodes.size();
			}
		}
		return(stats);
	}
	
	public static final boolean isValidDsaLabelLength(final String scanned_label)
	{
		boolean is_valid=false;
		if(scanned_label != null)
		{
			// The check covers only the length (14, 20 or 24 characters) and not the content.
			if(scanned_label.length() == LENGTH_BARCODE_FEDEX || scanned_label.length() == LENGTH_BARCODE_BERGEN || 
					scanned_label.length() == LENGTH_BARCODE_DHL)
			{
				is_valid=true;
			}
		}
		return(is_valid);
	}
	
	public static final boolean hasBarcodeForBergen(final List<String> barcodes)
	{
		boolean for_bergen=false;
		if(barcodes != null)
		{
			for(String barcode:barcodes)
			{
				if(barcode != null)
				{
					// Any barcode of exactly 20 characters is enough to return true. Null entries
					// are skipped.
					if(barcode.length() == LENGTH_BARCODE_BERGEN)
					{
						return(true);
					}
				}
			}
		}
		return(for_bergen);
	}
	
	public static final boolean hasPendingUpdates(final Context context)
	{
		boolean has_pending_updates=false;
		UserData user_data=UserDataUtils.getUserData(context);
		if(user_data != null)
		{
			if(user_data.driver_id != null)
			{
				SprintDriveDb dbHandler=SprintDriveDb.getInstance(context);
				Hashtable<String,String> table_tracking_log_types=dbHandler.getTrackingLogTypes();
				// Pending work is checked in three steps, stopping at the first hit. First, a
				// stored log of the picked-up, delivered or any of the three return types. Next, a
				// package found by getPackages with the picked-up and delivered type ids and a
				// final argument of 1. Last, a positive vehicle load list id.
				String log_picked_up_id=table_tracking_log_types.get(TrackingLogType.PICKED_UP.getValue());
				String log_delivered_id=table_tracking_log_types.get(TrackingLogType.DELIVERED.getValue());
				if(log_delivered_id != null && log_picked_up_id != null)
				{
					List<String> package_tracking_log_type_ids=new ArrayList<String>();
					package_tracking_log_type_ids.add(log_picked_up_id);
					package_tracking_log_type_ids.add(log_delivered_id);
					package_tracking_log_type_ids.add(table_tracking_log_types.get(TrackingLogType.FEDEX_RETURNS.getValue()));
					package_tracking_log_type_ids.add(table_tracking_log_types.get(TrackingLogType.DHL_RETURNS.getValue()));
					package_tracking_log_type_ids.add(table_tracking_log_types.get(TrackingLogType.BERGEN_RETURNS.getValue()));
					PackageTrackingLogModel pending_log=dbHandler.getOldestTrackingLogWithTypes(user_data.driver_id,package_tracking_log_type_ids);
					if(pending_log != null)
					{
						has_pending_updates=true;
					}
					if(has_pending_updates == false)
					{
						// The picked-up and delivered ids are known to be non-null here, but they
						// must also be numeric, or Long.parseLong throws NumberFormatException.
						Long[] type_log_picked_up={Long.parseLong(log_picked_up_id)};
						Long[] type_log_delivered={Long.parseLong(log_delivered_id)};
						List<PackageDataModel> packs=
								dbHandler.getPackages(user_data.driver_id,type_log_picked_up,type_log_delivered,1);
						if(packs.size() > 0)
						{
							has_pending_updates=true;
						}
					}
				}
				if(has_pending_updates == false)
				{
					// This last test runs even when the picked-up or delivered type is missing
					// from the table. It still needs a user with a driver id.
					Long vehicle_load_list_id=AppStateUtils.getVehicle_load_list_id(context);
					if(vehicle_load_list_id != null && vehicle_load_list_id.longValue() > 0)
					{
						return(true);
					}
				}
			}
		}
		return(has_pending_updates);
	}
	
}
