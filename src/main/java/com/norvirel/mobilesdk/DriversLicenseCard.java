/*
 * Holds a driver's license record built from a JSON string by licenseCardWithJson. Gson fills each
 * field from the JSON key named in its SerializedName annotation. The factory then decodes the
 * three image byte arrays into Bitmaps, which the image getters return. The other getters return
 * the parsed values unchanged, two setters let callers overwrite the address flags after parsing,
 * and isEmpty tests name and licenceId to report an empty result.
 */
package com.norvirel.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norvirel.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Driver's license
 */
public class DriversLicenseCard extends Card {

    private static final String className = DriversLicenseCard.class.getName();
    
    /**
     * Gson matches keys exactly by these annotated names. A key missing from the JSON leaves its
     * String field null, so every String getter below may return null.
     */
    @SerializedName("Name")
    private String name;
    
    @SerializedName("Id")
    private String licenceId;
    
    @SerializedName("Address")
    private String address;
    
    @SerializedName("City")
    private String city;
    
    @SerializedName("Zip")
    private String zip;
    
    @SerializedName("State")
    private String state;
    
    @SerializedName("IdCountry")
    private String idCountry;
    
    @SerializedName("Eyes")
    private String eyes;
    
    @SerializedName("Hair")
    private String hair;

    @SerializedName("Height")
    private String height;
    
    @SerializedName("Weight")
    private String weight;
    
    @SerializedName("Class")
    private String licenceClass;
    
    @SerializedName("Restriction")
    private String restriction;
    
    @SerializedName("Sex")
    private String sex;
    
    /**
     * DateOfBirth4, IssueDate4 and ExpirationDate4 are separate keys from DateOfBirth, IssueDate
     * and ExpirationDate, and each is kept in its own field.
     */
    @SerializedName("DateOfBirth4")
    private String dateOfBirth4;
    
    @SerializedName("IssueDate4")
    private String issueDate4;
    
    @SerializedName("ExpirationDate4")
    private String expirationDate4;
    
    @SerializedName("Address2")
    private String address2;
    
    @SerializedName("Address3")
    private String address3;
    
    @SerializedName("Address4")
    private String address4;
    
    @SerializedName("Address5")
    private String address5;
    
    @SerializedName("Address6")
    private String address6;
    
    @SerializedName("Audit")
    private String audit;
    
    @SerializedName("CSC")
    private String csc;
    
    @SerializedName("CountryShort")
    private String countryShort;
    
    @SerializedName("County")
    private String county;
    
    @SerializedName("DateOfBirth")
    private String dateOfBirth;
    
    @SerializedName("DateOfBirthLocal")
    private String dateOfBirthLocal;
    
    @SerializedName("DocType")
    private String docType;
    
    @SerializedName("Endorsements")
    private String endorsements;
    
    @SerializedName("ExpirationDate")
    private String expirationDate;
    
    @SerializedName("FatherName")
    private String fatherName;
    
    @SerializedName("Fee")
    private String fee;
    
    /**
     * IsBarcodeRead, IsIDVerified and IsOcrRead are held as Strings; Gson turns a JSON boolean
     * such as true into the text "true".
     */
    @SerializedName("IsBarcodeRead")
    private String isBarcodeRead;
    
    @SerializedName("IsIDVerified")
    private String isIdVerified;
    
    @SerializedName("IsOcrRead")
    private String isOcrRead;
    
    @SerializedName("IssueDate")
    private String issueDate;
    
    @SerializedName("IssueDateLocal")
    private String issueDateLocal;
    
    @SerializedName("MotherName")
    private String motherName;
    
    @SerializedName("NameLast")
    private String nameLast;
    
    @SerializedName("NameLast1")
    private String nameLast1;
    
    @SerializedName("NameLast2")
    private String nameLast2;
    
    @SerializedName("NameMiddle")
    private String nameMiddle;
    
    @SerializedName("NameSuffix")
    private String nameSuffix;
    
    @SerializedName("Nationality")
    private String nationality;
    
    @SerializedName("Original")
    private String original;
    
    @SerializedName("PlaceOfBirth")
    private String placeOfBirth;
    
    @SerializedName("PlaceOfIssue")
    private String placeOfIssue;

    @SerializedName("Results2D")
    private String results2D;
    
    @SerializedName("SigNum")
    private String sigNum;
    
    @SerializedName("SocialSecurity")
    private String socialSecurity;
    
    @SerializedName("Text1")
    private String text1;
    
    @SerializedName("Text2")
    private String text2;
    
    @SerializedName("Text3")
    private String text3;
    
    @SerializedName("Type")
    private String type;

    /**
     * This key is lower-case "license", unlike the capitalized keys around it, and matching is
     * case-sensitive.
     */
    @SerializedName("license")
    private String license;
    
    @SerializedName("NameFirst")
    private String nameFirst;
    
    /**
     * The _NonMRZ keys are stored apart from NameFirst, NameLast, NameMiddle and NameSuffix and
     * are returned by their own getters.
     */
    @SerializedName("NameFirst_NonMRZ")
    private String nameFirstNonMrz;

    @SerializedName("NameLast_NonMRZ")
    private String nameLastNonMrz;
    
    @SerializedName("NameMiddle_NonMRZ")
    private String nameMiddleNonMrz;
    
    @SerializedName("NameSuffix_NonMRZ")
    private String nameSuffixNonMrz;
    
    /**
     * Gson's default byte[] handling reads a JSON array of numbers here, each within byte range; a
     * base64 string would not parse. licenseCardWithJson turns these bytes into faceBitmap.
     */
    @SerializedName("FaceImage")
    private byte[] faceImage;

    @SerializedName("SignImage")
    private byte[] signImage;

    @SerializedName("ReformattedImage")
    private byte[] reformattedImage;

    /**
     * Filled by licenseCardWithJson from faceImage. It stays null when the bytes are absent or
     * BitmapFactory cannot decode them.
     */
    private Bitmap faceBitmap;

    private Bitmap signBitmap;

    private Bitmap reformattedBitmap;
    
    /**
     * Primitive booleans stay false when the key is absent, so false can mean either not verified
     * or not reported.
     */
    @SerializedName("IsAddressVerified")
    private boolean addressVerified;
    
    @SerializedName("IsAddressCorrected")
    private boolean addressCorrected;

    /**
     * Lets callers override the parsed value after construction.
     */
    public boolean isAddressVerified() {
        return addressVerified;
    }

    public void setAddressVerified(boolean addressVerified) {
        this.addressVerified = addressVerified;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the value of the JSON key "Id".
     */
    public String getLicenceID() {
        return licenceId;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getState() {
        return state;
    }

    public String getIdCountry() {
        return idCountry;
    }

    /**
     * Returns the value of the "Eyes" key.
     */
    public String getEyeColor() {
        return eyes;
    }

    public String getHair() {
        return hair;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getLicenceClass() {
        return licenceClass;
    }

    public String getRestriction() {
        return restriction;
    }

    public String getSex() {
        return sex;
    }

    public String getDateOfBirth4() {
        return dateOfBirth4;
    }

    public String getIssueDate4() {
        return issueDate4;
    }

    public String getExpirationDate4() {
        return expirationDate4;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAddress4() {
        return address4;
    }

    public String getAddress5() {
        return address5;
    }

    public String getAddress6() {
        return address6;
    }

    public String getAudit() {
        return audit;
    }

    public String getCSC() {
        return csc;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getCounty() {
        return county;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfBirthLocal() {
        return dateOfBirthLocal;
    }

    public String getDocType() {
        return docType;
    }

    public String getEndorsements() {
        return endorsements;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getFee() {
        return fee;
    }

    public String getIsBarcodeRead() {
        return isBarcodeRead;
    }

    public String getIsIDVerified() {
        return isIdVerified;
    }

    public String getIsOcrRead() {
        return isOcrRead;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getIssueDateLocal() {
        return issueDateLocal;
    }

    public String getMotherName() {
        return motherName;
    }

    public String getNameLast() {
        return nameLast;
    }

    public String getNameLast1() {
        return nameLast1;
    }

    public String getNameLast2() {
        return nameLast2;
    }

    public String getNameMiddle() {
        return nameMiddle;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public String getNationality() {
        return nationality;
    }

    public String getOriginal() {
        return original;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getPlaceOfIssue() {
        return placeOfIssue;
    }

    public String getResults2D() {
        return results2D;
    }

    public String getSigNum() {
        return sigNum;
    }

    public String getSocialSecurity() {
        return socialSecurity;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public String getText3() {
        return text3;
    }

    public String getType() {
        return type;
    }

    public String getLicense() {
        return license;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public String getNameFirst_NonMRZ() {
        return nameFirstNonMrz;
    }

    public String getNameLast_NonMRZ() {
        return nameLastNonMrz;
    }

    public String getNameMiddle_NonMRZ() {
        return nameMiddleNonMrz;
    }

    public String getNameSuffix_NonMRZ() {
        return nameSuffixNonMrz;
    }

    /**
     * Returns the decoded Bitmap rather than the raw bytes. It is null when no FaceImage was sent
     * or the bytes failed to decode.
     */
    public Bitmap getFaceImage() {
        return faceBitmap;
    }

    public Bitmap getSignImage() {
        return signBitmap;
    }

    /**
     * Returns the Bitmap decoded from the "ReformattedImage" bytes.
     */
    public Bitmap getReformatImage() {
        return reformattedBitmap;
    }

    /**
     * Logs the full input through Utils.logv, lets Gson build the card, then decodes each image
     * array that is present. Malformed JSON makes Gson throw JsonSyntaxException. Example: the
     * input {"Name":"A","Id":"7"} yields a card whose getName is "A" and getLicenceID is "7", and
     * whose image getters return null.
     */
    public static DriversLicenseCard licenseCardWithJson(String sResult) {
        Log.v(className, "public static DRIVERS_LICENSE CSSNLicenseCardWithJson(String sResult)");
        Utils.logv(className, "sResult=" + sResult);

        Gson gson = new Gson();
        DriversLicenseCard retVal = gson.fromJson(sResult, DriversLicenseCard.class);

        // Each image is decoded on its own, so one missing or undecodable array leaves only its
        // own Bitmap null and does not affect the others.
        if (retVal.faceImage != null) {
            retVal.faceBitmap = BitmapFactory.decodeByteArray(
                    retVal.faceImage, 0, retVal.faceImage.length);
        }

        if (retVal.signImage != null) {
            retVal.signBitmap = BitmapFactory.decodeByteArray(
                    retVal.signImage, 0, retVal.signImage.length);
        }

        if (retVal.reformattedImage != null) {
            retVal.reformattedBitmap = BitmapFactory.decodeByteArray(
                    retVal.reformattedImage, 0, retVal.reformattedImage.length);
        }

        return retVal;
    }

    /**
     * Reports empty when name is null, or when name is empty and licenceId is null or empty.
     * Traces: name null with licenceId "D1" gives true; name "" with licenceId "D1" gives false;
     * name "" with licenceId null gives true; any non-empty name gives false.
     */
    @Override
    public boolean isEmpty() {
        boolean retVal = false;
        
        if (name == null || (name.isEmpty() 
                && (licenceId == null || licenceId.isEmpty()))) {
            retVal = true;
        }
        
        return retVal;
    }

    /**
     * Holds the value of the "IsAddressCorrected" key, false when the key is absent, unless
     * changed through the setter.
     */
    public boolean isAddressCorrected() {
        return addressCorrected;
    }

    public void setAddressCorrected(boolean addressCorrected) {
        this.addressCorrected = addressCorrected;
    }
}
