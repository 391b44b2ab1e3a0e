/*
 * Translates between Android contact type constants and the lower-case type strings used on cards,
 * in both directions. Each Scope picks one lookup table from integer type to string. resolveLabel
 * turns a stored type and label into a card string. findTypeId turns a card string back into a
 * type id; when no table entry matches, it gives a custom-type id plus the string as a label. The
 * table strings come from enum constant names, so the enums fix the spelling that is written and
 * matched.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.provider.ContactsContract.CommonDataKinds

object TypeConverter {

    /**
     * Selects the table that resolveLabel and findTypeId use. ImType covers the home/work/other
     * kind of an IM entry and ImProtocol covers its service, and each has its own table.
     */
    enum class Scope {
        phone,
        email,
        url,
        event,
        relation,
        address,
        ImType,
        ImProtocol,
        sip
    }

    /**
     * Used by every table except relationTypes and imProtocolTypes. Renaming a constant changes
     * the string produced by resolveLabel and the string findTypeId accepts.
     */
    enum class CardMainType {
        home, work, other
    }

    /**
     * Every constant here is a value in phoneTypes, and mobile is also used by emailTypes.
     */
    enum class CardPhoneType {
        mobile, mobile_work, pager_work, fax_work, fax_home, fax_other, pager, callback, car,
        company_main, assistant, radio, telex, tty_tdd, mms, main, isdn
    }

    enum class CardEventType {
        birthday, anniversary
    }

    enum class CardUrlType {
        homepage, blog, profile, ftp
    }

    enum class CardRelationType {
        assistant, brother, child, domestic_partner, father, friend, manager, mother, parent,
        partner, referred_by, relative, sister, spouse
    }

    enum class CardIMType {
        aim, msn, yahoo, skype, tencent_qq, google_talk, icq, jabber, netmeeting
    }

    /**
     * Maps Android phone type constants to card strings. The values are distinct, so findKey's
     * reverse lookup finds at most one key. TYPE_CUSTOM has no entry, so a custom phone type falls
     * through to its label.
     */
    private val phoneTypes: Map<Int, String> = mapOf(
        CommonDataKinds.Phone.TYPE_HOME to CardMainType.home.name,
        CommonDataKinds.Phone.TYPE_WORK to CardMainType.work.name,
        CommonDataKinds.Phone.TYPE_OTHER to CardMainType.other.name,
        CommonDataKinds.Phone.TYPE_MOBILE to CardPhoneType.mobile.name,
        CommonDataKinds.Phone.TYPE_FAX_WORK to CardPhoneType.fax_work.name,
        CommonDataKinds.Phone.TYPE_FAX_HOME to CardPhoneType.fax_home.name,
        CommonDataKinds.Phone.TYPE_PAGER to CardPhoneType.pager.name,
        CommonDataKinds.Phone.TYPE_CALLBACK to CardPhoneType.callback.name,
        CommonDataKinds.Phone.TYPE_CAR to CardPhoneType.car.name,
        CommonDataKinds.Phone.TYPE_COMPANY_MAIN to CardPhoneType.company_main.name,
        CommonDataKinds.Phone.TYPE_ISDN to CardPhoneType.isdn.name,
        CommonDataKinds.Phone.TYPE_MAIN to CardPhoneType.main.name,
        CommonDataKinds.Phone.TYPE_OTHER_FAX to CardPhoneType.fax_other.name,
        CommonDataKinds.Phone.TYPE_RADIO to CardPhoneType.radio.name,
        CommonDataKinds.Phone.TYPE_TELEX to CardPhoneType.telex.name,
        CommonDataKinds.Phone.TYPE_TTY_TDD to CardPhoneType.tty_tdd.name,
        CommonDataKinds.Phone.TYPE_WORK_MOBILE to CardPhoneType.mobile_work.name,
        CommonDataKinds.Phone.TYPE_WORK_PAGER to CardPhoneType.pager_work.name,
        CommonDataKinds.Phone.TYPE_ASSISTANT to CardPhoneType.assistant.name,
        CommonDataKinds.Phone.TYPE_MMS to CardPhoneType.mms.name
    )

    /**
     * TYPE_MOBILE reuses CardPhoneType.mobile, so a mobile email reads as "mobile", the same
     * string as a mobile phone.
     */
    private val emailTypes: Map<Int, String> = mapOf(
        CommonDataKinds.Email.TYPE_HOME to CardMainType.home.name,
        CommonDataKinds.Email.TYPE_WORK to CardMainType.work.name,
        CommonDataKinds.Email.TYPE_OTHER to CardMainType.other.name,
        CommonDataKinds.Email.TYPE_MOBILE to CardPhoneType.mobile.name
    )

    private val addressTypes: Map<Int, String> = mapOf(
        CommonDataKinds.StructuredPostal.TYPE_HOME to CardMainType.home.name,
        CommonDataKinds.StructuredPostal.TYPE_WORK to CardMainType.work.name,
        CommonDataKinds.StructuredPostal.TYPE_OTHER to CardMainType.other.name
    )

    /**
     * Event TYPE_OTHER maps to the shared "other" string, while birthday and anniversary use
     * CardEventType.
     */
    private val eventTypes: Map<Int, String> = mapOf(
        CommonDataKinds.Event.TYPE_ANNIVERSARY to CardEventType.anniversary.name,
        CommonDataKinds.Event.TYPE_BIRTHDAY to CardEventType.birthday.name,
        CommonDataKinds.Event.TYPE_OTHER to CardMainType.other.name
    )

    private val urlTypes: Map<Int, String> = mapOf(
        CommonDataKinds.Website.TYPE_HOME to CardMainType.home.name,
        CommonDataKinds.Website.TYPE_WORK to CardMainType.work.name,
        CommonDataKinds.Website.TYPE_OTHER to CardMainType.other.name,
        CommonDataKinds.Website.TYPE_HOMEPAGE to CardUrlType.homepage.name,
        CommonDataKinds.Website.TYPE_BLOG to CardUrlType.blog.name,
        CommonDataKinds.Website.TYPE_FTP to CardUrlType.ftp.name,
        CommonDataKinds.Website.TYPE_PROFILE to CardUrlType.profile.name
    )

    private val relationTypes: Map<Int, String> = mapOf(
        CommonDataKinds.Relation.TYPE_ASSISTANT to CardRelationType.assistant.name,
        CommonDataKinds.Relation.TYPE_BROTHER to CardRelationType.brother.name,
        CommonDataKinds.Relation.TYPE_CHILD to CardRelationType.child.name,
        CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER to CardRelationType.domestic_partner.name,
        CommonDataKinds.Relation.TYPE_FATHER to CardRelationType.father.name,
        CommonDataKinds.Relation.TYPE_FRIEND to CardRelationType.friend.name,
        CommonDataKinds.Relation.TYPE_MANAGER to CardRelationType.manager.name,
        CommonDataKinds.Relation.TYPE_MOTHER to CardRelationType.mother.name,
        CommonDataKinds.Relation.TYPE_PARENT to CardRelationType.parent.name,
        CommonDataKinds.Relation.TYPE_PARTNER to CardRelationType.partner.name,
        CommonDataKinds.Relation.TYPE_REFERRED_BY to CardRelationType.referred_by.name,
        CommonDataKinds.Relation.TYPE_RELATIVE to CardRelationType.relative.name,
        CommonDataKinds.Relation.TYPE_SISTER to CardRelationType.sister.name,
        CommonDataKinds.Relation.TYPE_SPOUSE to CardRelationType.spouse.name
    )

    /**
     * Keyed by Im protocol constants, not type constants. An unmatched protocol string gets -1
     * from findTypeId.
     */
    private val imProtocolTypes: Map<Int, String> = mapOf(
        CommonDataKinds.Im.PROTOCOL_AIM to CardIMType.aim.name,
        CommonDataKinds.Im.PROTOCOL_MSN to CardIMType.msn.name,
        CommonDataKinds.Im.PROTOCOL_YAHOO to CardIMType.yahoo.name,
        CommonDataKinds.Im.PROTOCOL_SKYPE to CardIMType.skype.name,
        CommonDataKinds.Im.PROTOCOL_QQ to CardIMType.tencent_qq.name,
        CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK to CardIMType.google_talk.name,
        CommonDataKinds.Im.PROTOCOL_ICQ to CardIMType.icq.name,
        CommonDataKinds.Im.PROTOCOL_JABBER to CardIMType.jabber.name,
        CommonDataKinds.Im.PROTOCOL_NETMEETING to CardIMType.netmeeting.name
    )

    private val imTypes: Map<Int, String> = mapOf(
        CommonDataKinds.Im.TYPE_HOME to CardMainType.home.name,
        CommonDataKinds.Im.TYPE_WORK to CardMainType.work.name,
        CommonDataKinds.Im.TYPE_OTHER to CardMainType.other.name
    )

    private val sipTypes: Map<Int, String> = mapOf(
        CommonDataKinds.SipAddress.TYPE_HOME to CardMainType.home.name,
        CommonDataKinds.SipAddress.TYPE_WORK to CardMainType.work.name,
        CommonDataKinds.SipAddress.TYPE_OTHER to CardMainType.other.name
    )

    /**
     * Returns the table string when type is in the scope's table, otherwise the caller's label,
     * otherwise an empty string, so a known type wins over any label. Example:
     * (Phone.TYPE_WORK_MOBILE, "x", phone) gives "mobile_work", (0, "Cottage", phone) gives
     * "Cottage", and (0, null, phone) gives "".
     */
    fun resolveLabel(type: Int, label: String?, scope: Scope): String {
        return when (scope) {
            Scope.phone -> getLabel(type, label, phoneTypes)
            Scope.email -> getLabel(type, label, emailTypes)
            Scope.address -> getLabel(type, label, addressTypes)
            Scope.event -> getLabel(type, label, eventTypes)
            Scope.url -> getLabel(type, label, urlTypes)
            Scope.relation -> getLabel(type, label, relationTypes)
            Scope.ImType -> getLabel(type, label, imTypes)
            Scope.ImProtocol -> getLabel(type, label, imProtocolTypes)
            Scope.sip -> getLabel(type, label, sipTypes)
        }
    }

    /**
     * Reverses resolveLabel. An exact, case-sensitive match gives (type id, null); anything else
     * gives (default id, cardType), so the string can be kept as a custom label. The default is 0,
     * Android's custom type, except for ImProtocol, where it is -1, Android's custom protocol.
     * Example: ("mobile_work", phone) gives (Phone.TYPE_WORK_MOBILE, null), and ("Home", phone)
     * gives (0, "Home").
     */
    fun findTypeId(cardType: String, scope: Scope): Pair<Int?, String?> {
        return when (scope) {
            Scope.phone -> findKey(cardType, phoneTypes, 0)
            Scope.email -> findKey(cardType, emailTypes, 0)
            Scope.address -> findKey(cardType, addressTypes, 0)
            Scope.event -> findKey(cardType, eventTypes, 0)
            Scope.url -> findKey(cardType, urlTypes, 0)
            Scope.relation -> findKey(cardType, relationTypes, 0)
            Scope.ImType -> findKey(cardType, imTypes, 0)
            Scope.ImProtocol -> findKey(cardType, imProtocolTypes, -1)
            Scope.sip -> findKey(cardType, sipTypes, 0)
        }
    }

    /* PRIVATE */

    private fun getLabel(type: Int, label: String?, map: Map<Int, String>): String {
        // The table entry comes first, then the label, and the result is never null.
        return map[type] ?: label ?: ""
    }

    private fun findKey(value: String, map: Map<Int, String>, defaultTypeId: Int): Pair<Int?, String?> {
        // Scans every entry on each call. Because the values within a table are distinct, at most
        // one key survives.
        val filteredMap = map.filterValues { it == value }
        return when (val type = filteredMap.keys.firstOrNull()) {
            // The second component is null only on a match, so callers can tell a known type from
            // a custom one by it.
            null -> Pair(defaultTypeId, value)
            else -> Pair(type, null)
        }
    }

}
