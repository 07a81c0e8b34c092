package com.norvirel.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norvirel.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Contains a passport's data extracted from a photo of a passport.<br>
 * <br>
 * Use {@link #CSSNPassportCardWithJson(String)} to build a PassportCard from
 * its JSON form; the face, reformatted and signature images are decoded into
 * bitmaps.
 */
public class PassportCard extends Card {
	/**
	 * Log tag is the fully qualified class name.
	 */
	private static final String TAG = PassportCard.class.getName();
	/**
	 * Raw bytes that Gson fills from the "FaceImage" key. CSSNPassportCardWithJson decodes them
	 * into faceImage.
	 */
	@SerializedName("FaceImage")
	private byte[] faceImageBytes;
	private Bitmap faceImage;	
	@SerializedName("Address2")
	private String address2;
	@SerializedName("Address3")
	private String address3;
	@SerializedName("Country")
	private String country;
	@SerializedName("CountryLong")
	private String countryLong;
	@SerializedName("DateOfBirth")
	private String dateOfBirth;
	@SerializedName("DateOfBirth4")
	private String dateOfBirth4;
	@SerializedName("End_POB")
	private String endPob;
	@SerializedName("ExpirationDate")
	private String expirationDate;
	@SerializedName("ExpirationDate4")
	private String expirationDate4;
	@SerializedName("IssueDate")
	private String issueDate;
	@SerializedName("IssueDate4")
	private String issueDate4;
	@SerializedName("NameFirst")
	private String nameFirst;
	@SerializedName("NameFirst_NonMRZ")
	private String nameFirstNonMrz;
	@SerializedName("NameLast")
	private String nameLast;
	@SerializedName("NameLast_NonMRZ")
	private String nameLastNonMrz;
	@SerializedName("NameMiddle")
	private String nameMiddle;
	@SerializedName("Nationality")
	private String nationality;
	@SerializedName("NationalityLong")
	private String nationalityLong;
	@SerializedName("PassportNumber")
	private String passportNumber;
	@SerializedName("PersonalNumber")
	private String personalNumber;	
	@SerializedName("ReformattedImage")
	private byte[] reformattedImageBytes;
	private Bitmap reformattedImage;
	@SerializedName("Sex")
	private String sex;
	@SerializedName("SignImage")
	private byte[] signImageBytes;
	private Bitmap signImage;
	
	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setAddress3(String address3) {
		this.address3 = address3;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryLong(String countryLong) {
		this.countryLong = countryLong;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setDateOfBirth4(String dateOfBirth4) {
		this.dateOfBirth4 = dateOfBirth4;
	}

	/**
	 * The underscore in the name matches the "End_POB" JSON key and the getEnd_POB getter.
	 */
	public void setEnd_POB(String end_POB) {
		this.endPob = end_POB;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setExpirationDate4(String expirationDate4) {
		this.expirationDate4 = expirationDate4;
	}
	
	/**
	 * Set the faceImage.
	 * 
	 * @param faceImage the faceImage
	 */
	public void setFaceImage(Bitmap faceImage) {
		// Replaces only the bitmap. faceImageBytes keeps whatever value was parsed from JSON.
		this.faceImage = faceImage;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public void setIssueDate4(String issueDate4) {
		this.issueDate4 = issueDate4;
	}

	public void setNameFirst(String nameFirst) {
		this.nameFirst = nameFirst;
	}

	public void setNameFirst_NonMRZ(String nameFirst_NonMRZ) {
		this.nameFirstNonMrz = nameFirst_NonMRZ;
	}

	public void setNameLast(String nameLast) {
		this.nameLast = nameLast;
	}

	public void setNameLast_NonMRZ(String nameLast_NonMRZ) {
		this.nameLastNonMrz = nameLast_NonMRZ;
	}

	public void setNameMiddle(String nameMiddle) {
		this.nameMiddle = nameMiddle;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public void setNationalityLong(String nationalityLong) {
		this.nationalityLong = nationalityLong;
	}

	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}
	public void setPersonalNumber(String personalNumber) {
		this.personalNumber = personalNumber;
	}

	/**
	 * Replaces only the bitmap. reformattedImageBytes is left unchanged.
	 */
	public void setReformattedImage(Bitmap reformattedImage) {
		this.reformattedImage = reformattedImage;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	/**
	 * Replaces only the bitmap. signImageBytes is left unchanged.
	 */
	public void setSignImage(Bitmap signImage) {
		this.signImage = signImage;
	}
	
	/**
	 * The PassportCards's Address2 field.<br>
	 * <br>
	 * 
	 * @return The processed string.<br>
	 * 		   <b>null</b> if could not process address.
	 */
	public String getAddress2() {
		return address2;
	}
	
	/**
	 * The PassportCards's Address3 field.<br>
	 * <br>
	 * 
	 * @return The processed string.<br>
	 * 		   <b>null</b> if could not process address.
	 */
	public String getAddress3() {
		return address3;
	}

	/**
	 * The passport's country field.
	 * 
	 * @return country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * The passport's country long name field.
	 * 
	 * @return country long name
	 */
	public String getCountryLong() {
		return countryLong;
	}

	/**
	 * The passport's date of birth field.
	 * 
	 * @return date of birth
	 */
	public String getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * The passport's 4 digit date of birth (year).
	 * 
	 * @return The passport's 4 digit birth year, if available.
	 */
	public String getDateOfBirth4() {
		return dateOfBirth4;
	}

	/**
	 * The passport's End_POB field.
	 * 
	 * @return The passport's End_POB field.
	 */
	public String getEnd_POB() {
		return endPob;
	}

	/**
	 * The passport's expiration date field.
	 * 
	 * @return expiration date
	 */
	public String getExpirationDate() {
		return expirationDate;
	}

	/**
	 * The passport's 4 digit date of expiration (year).
	 * 
	 * @return The passport's 4 digit expiration year, if available.
	 */
	public String getExpirationDate4() {
		return expirationDate4;
	}

	/**
	 * The passport's photograph face image cropped from the photo.
	 * 
	 * @return a bitmap of the image
	 */
	public Bitmap getFaceImage() {
		return faceImage;
	}

	/**
	 * The passport's issue date field.
	 * 
	 * @return issue date
	 */
	public String getIssueDate() {
		return issueDate;
	}

	/**
	 * The passport's 4 digit date of issue (year).
	 * 
	 * @return The passport's 4 digit issue year, if available.
	 */
	public String getIssueDate4() {
		return issueDate4;
	}

	/**
	 * The passport's first name field.
	 *
	 * @return The person's first name.
	 */	
	public String getNameFirst() {
		return nameFirst;
	}

	/**
	 * The passport's first name field from outside the Machine Readable Zone (MRZ).
	 *
	 * @return The person's first name.
	 */	
	public String getNameFirst_NonMRZ() {
		return nameFirstNonMrz;
	}

	/**
	 * The passport's last name field.
	 *
	 * @return The person's last name.
	 */	
	public String getNameLast() {
		return nameLast;
	}

	/**
	 * The passport's last name field from outside the Machine Readable Zone (MRZ).
	 *
	 * @return The person's last name.
	 */	
	public String getNameLast_NonMRZ() {
		return nameLastNonMrz;
	}
	
	/**
	 * The passport's middle name field.
	 * 
	 * @return middle names
	 */
	public String getNameMiddle() {
		return nameMiddle;
	}

	/**
	 * The passport's nationality field.
	 * 
	 * @return nationality
	 */
	public String getNationality() {
		return nationality;
	}

	/**
	 * The passport's nationality long name field.
	 * 
	 * @return nationality long name
	 */
	public String getNationalityLong() {
		return nationalityLong;
	}
	
	/**
	 * The passport's number field.<br>
	 * 
	 * @return passport number
	 */
	public String getPassportNumber() {
		return passportNumber;
	}

	/**
	 * The passport's personal number field.<br>
	 * <br>
	 * 
	 * @return personal number
	 */
	public String getPersonalNumber() {
		return personalNumber;
	}
	
	/**
	 * The passport's reformatted image.<br>
	 * 
	 * @return reformatted image.
	 */
	public Bitmap getReformattedImage() {
		return reformattedImage;
	}

	/**
	 * The passport's sex field.
	 * 
	 * @return sex
	 */
	public String getSex() {
		return sex;
	}

	/**
	 * The passport's signature image cropped from the photo.
	 * 
	 * @return a bitmap of the image
	 */
	public Bitmap getSignImage() {
		return signImage;
	}
	
	/**
	 * Builds a card from the JSON result. sResult must be a non-empty JSON object: Gson returns
	 * null for empty input, and the decoding below dereferences the result.
	 */
	public static PassportCard CSSNPassportCardWithJson(String sResult) {
		Log.v(TAG, "public static PASSPORT CSSNPassportCardWithJson(String sResult)");
		Utils.logv(TAG, "sResult=" + sResult);
		// Keys missing from the JSON leave their fields null, including the three image byte
		// arrays.
		PassportCard retVal = new Gson().fromJson(sResult, PassportCard.class);
		// Each image is decoded only when its bytes are present. BitmapFactory returns null for
		// bytes it cannot decode, so each bitmap can still be null after this.
		if (retVal.faceImageBytes != null)	retVal.faceImage 	= BitmapFactory.decodeByteArray(retVal.faceImageBytes, 0, retVal.faceImageBytes.length);
		if (retVal.reformattedImageBytes != null) retVal.reformattedImage = BitmapFactory.decodeByteArray(retVal.reformattedImageBytes, 0, retVal.reformattedImageBytes.length);
		if (retVal.signImageBytes != null)	retVal.signImage	= BitmapFactory.decodeByteArray(retVal.signImageBytes, 0, retVal.signImageBytes.length);
		return retVal;
	}

	/**
	 * Checks whether the passport holds no usable data.
	 * @return true if the first name is missing, or if both the first name and the passport number are empty
	 */
	@Override
	public boolean isEmpty() {
		// A null first name always counts as empty, whatever the passport number is.
		if (nameFirst == null) return true;
		// An empty first name counts as empty only if the passport number is also missing. For
		// example, nameFirst "" with passportNumber "X1" is not empty.
		if (nameFirst.isEmpty()) if (passportNumber == null || passportNumber.isEmpty()) return true;
		return false;
	}
}
