/*
 * Summarises a finished sprint's packages into counts for a delivery check. It walks every pack of
 * the model and counts the scanned ones. For each scanned pack it compares the captured signature,
 * photo, notes and ID scan against what that package's non-multi-stage addons require, looking
 * each addon up in a map loaded for the user's operating location. A scanned pack that lacks any
 * required item counts as unfinished. noAddons stays true only when no scanned pack has a captured
 * extra or an addon that requires something.
 */
package com.lantetor.sprintdrive.utils;

import android.content.Context;
import android.util.Log;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemAnalysisModel;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageDataModel;

import java.util.HashMap;
import java.util.List;

public final class FinishSprintUtils {
    private static final String TAG = FinishSprintUtils.class.getSimpleName();

    public static final FinishSprintDeliveryGroupItemAnalysisModel analyseDelivery(Context context,
                                                                                   FinishSprintModel model){
        FinishSprintDeliveryGroupItemAnalysisModel analysis = new FinishSprintDeliveryGroupItemAnalysisModel();
        analysis.scanned = 0;
        analysis.unfinished = 0;
        analysis.noAddons = true;
        SprintDriveDb db = SprintDriveDb.getInstance(context);
        AppData appData = AppData.getInstance();
        // The addon lookup is built once per call for the user's operating location and reused for
        // every pack, so user data must already be loaded in AppData.
        HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);
        List<FinishSprintGroupItemModel> packs = model.packs;
        FinishSprintDeliveryGroupItemModel itemModel;
        for(int i = 0; i < packs.size(); i++) {
            // Each entry is cast to the delivery subtype, so this analysis expects a model whose
            // packs are all delivery items.
            itemModel = (FinishSprintDeliveryGroupItemModel) packs.get(i);
            // Unscanned packs add nothing to either counter and leave noAddons unchanged.
            if (itemModel.is_scanned) {
                analysis.scanned++;
                // Each requirement starts as satisfied, and only an addon that demands it can make
                // it fail.
                boolean isSignatureOk = true;
                boolean isPhotoOk = true;
                boolean isIdOk = true;
                PackageDataModel pack = itemModel.pack;
                String signature = itemModel.signature;
                if(signature != null && signature.length() > 0){
                    analysis.noAddons = false;
                }
                String photo = itemModel.photo;
                if(photo != null && photo.length() > 0){
                    analysis.noAddons = false;
                }
                if(itemModel.notes != null && itemModel.notes.length() > 0){
                    analysis.noAddons = false;
                }
                List<PackageAddonModel> packAddons = PackageDataUtil.getNonMultiStageAddon(context, pack);
                Log.d(TAG, "analyseDelivery packAddons=" + packAddons.size());
                AddonModel addonModel;
                // When several addons demand the same item, each one resets the flag and re-checks
                // the same captured data, so the outcome is the same as checking once. Example:
                // one addon with signature_required 1 and an empty signature leaves isSignatureOk
                // false, so the pack counts as unfinished.
                for(PackageAddonModel pkgAddonModel : packAddons){
                    addonModel = addonMap.get(pkgAddonModel.addon_id);
                    if(addonModel.signature_required > 0){
                        isSignatureOk = false;
                        analysis.noAddons = false;
                        if(signature != null && signature.length() > 0){
                            isSignatureOk = true;
                        }
                    }
                    if(addonModel.photo_required > 0) {
                        isPhotoOk = false;
                        analysis.noAddons = false;
                        if (photo != null && photo.length() > 0) {
                            isPhotoOk = true;
                        }
                    }
                    if(addonModel.id_required > 0) {
                        isIdOk = false;
                        analysis.noAddons = false;
                        if (itemModel.id_scanned) {
                            isIdOk = true;
                        }
                    }
                }
                if(!isSignatureOk || !isPhotoOk || !isIdOk){
                    analysis.unfinished++;
                }
            }
        }
        return analysis;
    }
}
