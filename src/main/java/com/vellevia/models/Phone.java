/*
 * Represents one phone number of a contact as ContactInfo with the network name phone. The static
 * isPersonalType classifies an Android ContactsContract phone type as personal or not. getType
 * turns the stored type into a localized label read from the application's string resources. Both
 * switch on the same ContactsContract.CommonDataKinds.Phone constants, so adding a type means
 * updating each switch.
 */
package com.vellevia.models;

import android.provider.ContactsContract;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;

public class Phone extends ContactInfo {

	/**
	 * The number and type arrive in the opposite order to the super constructor's parameters,
	 * which take the type first and the number second.
	 */
	public Phone(String _phoneNumber, int _type, int _timesUsed, String _friendDBId) {
		super(_type, _phoneNumber, _timesUsed, _friendDBId);
	}

	@Override
	public String getNetwork() {
		return "phone";
	}

	/**
	 * Treats home, work, work fax, home fax, pager, callback, car, company main, ISDN, other fax,
	 * radio, telex, TTY/TDD, work pager, assistant and MMS as not personal. Every other value
	 * counts as personal: mobile, other, main, work mobile, and any custom or unknown code. For
	 * example, TYPE_MOBILE returns true and TYPE_HOME returns false.
	 */
	public static boolean isPersonalType(int type) {
		boolean isPersonal;
		switch (type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
			case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
			case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
			case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
			case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
				isPersonal = false;
				break;
			default:
				isPersonal = true;
				break;
		}
		return isPersonal;
	}

	@Override
	public String getType() {
		VelleviaApplication.get().getString(R.string.v3_4_phone_type_mobile);
		String result;
		// Labels are resolved through VelleviaApplication.get(), so they follow the app's resource
		// configuration at call time.
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_home);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_work);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_fax_work);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_fax_home);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_pager);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_mobile);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_other);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_callback);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_car);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_company_main);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_isdn);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_main);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_other_fax);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_radio);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_telex);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_tty_tdd);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_work_mobile);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_work_pager);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_assistant);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_mms);
			break;
		// Taken for TYPE_CUSTOM or any unlisted code, so an unknown type reads as mobile.
		default:
			result = VelleviaApplication.get().getString(R.string.v3_4_phone_type_mobile);
			break;
		}
		return result;
	}


	@Override
	public String toString() {
		// Prints only the inherited type, networkId and timesUsed fields.
		return "Phone [type=" + type + ", networkId=" + networkId + ", timesUsed=" + timesUsed + "]";
	}

}
