/*
 * Converts a NativeContact into a ContactItem in a single call to toContactItem. Name and text
 * fields pass through trimToNull, so blank strings become null, and the photo bytes are
 * Base64-encoded. Each typed list entry gets its type string from TypeConverter.resolveLabel,
 * using a scope that matches the kind of entry. An empty list maps to null rather than to an empty
 * list. Phones and emails also drop entries whose value is null or empty before that check.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.util.Base64
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem

internal class ContactMapper {
    /**
     * The class holds no fields, so the result depends only on the given contact and one mapper
     * can be reused for many contacts.
     */
    fun toContactItem(contact: NativeContact): ContactItem {
        // Stays null unless at least one phone has a non-empty value, because ifNotEmpty skips its
        // block for an empty filtered list. For example, two phones with values "" and null give
        // phones = null, not an empty list.
        var phones: List<ContactItem.TypedValue>? = null
        contact.phones.filter { !it.value.isNullOrEmpty() }
            .ifNotEmpty { filteredPhones ->
                phones = filteredPhones.map { phone ->
                    val typeLabel = TypeConverter.resolveLabel(
                        type = phone.type,
                        label = phone.label,
                        scope = TypeConverter.Scope.phone
                    )
                    // primary is either true or null, never false, so a phone that is not primary
                    // leaves the field unset.
                    ContactItem.TypedValue(
                        type = typeLabel,
                        value = phone.value,
                        primary = if (phone.isPrimary) true else null
                    )
                }
            }

        // Follows the same rule as phones: null when no email has a non-empty value. Unlike
        // phones, emails carry no primary flag.
        var emails: List<ContactItem.TypedValue>? = null
        contact.emails.filter { !it.value.isNullOrEmpty() }
            .ifNotEmpty { filteredEmails ->
                emails = filteredEmails.map { email ->
                    val emailLabel = TypeConverter.resolveLabel(
                        type = email.type,
                        label = email.label,
                        scope = TypeConverter.Scope.email
                    )
                    ContactItem.TypedValue(
                        type = emailLabel,
                        value = email.value
                    )
                }
            }

        // Each name and text field goes through trimToNull, so "  Ann " becomes "Ann" and "   "
        // becomes null.
        return ContactItem(
            deviceContactId = contact.id,
            fullName = contact.displayName?.trimToNull(),

            givenName = contact.givenName?.trimToNull(),
            additionalName = contact.middleName?.trimToNull(),
            familyName = contact.familyName?.trimToNull(),
            yomiName = contact.phoneticName?.trimToNull(),
            yomiGivenName = contact.phoneticGivenName?.trimToNull(),
            yomiAdditionalName = contact.phoneticMiddleName?.trimToNull(),
            yomiFamilyName = contact.phoneticFamilyName?.trimToNull(),
            yomiOrganization = contact.phoneticOrganizationName?.trimToNull(),
            prefix = contact.prefix?.trimToNull(),
            suffix = contact.suffix?.trimToNull(),
            maidenName = contact.maidenName?.trimToNull(),
            nickname = contact.nickname?.trimToNull(),

            initials = contact.initials?.trimToNull(),
            shortName = contact.shortName?.trimToNull(),

            // Other parameters
            organization = contact.company?.trimToNull(),
            department = contact.department?.trimToNull(),
            jobTitle = contact.jobTitle?.trimToNull(),
            photo = contact.photo?.let {
                // NO_WRAP keeps the encoded photo on one line without line breaks. A null photo
                // stays null because of the safe call.
                Base64.encodeToString(
                    /* in = */ it,
                    /* flags = */ Base64.NO_WRAP
                )
            },
            note = contact.note?.trimToNull(),

            // Complex type fields
            phones = phones,
            emails = emails,
            postalAddresses = if (contact.postalAddresses.isNotEmpty()) {
                // Unlike phones and emails, addresses are not filtered. Every entry is mapped,
                // even one whose fields are all empty.
                contact.postalAddresses.map { address ->
                    val addressLabel = TypeConverter.resolveLabel(
                        type = address.type,
                        label = address.label,
                        scope = TypeConverter.Scope.address
                    )
                    // value takes the formatted address untrimmed, while the component fields are
                    // trimmed. region is stored as subject.
                    ContactItem.Address(
                        type = addressLabel,
                        value = address.formattedAddress,
                        street = address.street?.trimToNull(),
                        city = address.city?.trimToNull(),
                        subject = address.region?.trimToNull(),
                        country = address.country?.trimToNull(),
                        postal = address.postcode?.trimToNull(),
                        pobox = address.pobox?.trimToNull(),
                        neighborhood = address.neighborhood?.trimToNull()
                    )
                }
            } else null,
            impps = if (contact.impps.isNotEmpty()) {
                // Two labels are resolved for each IM entry: one from the protocol or custom
                // protocol, and one from the entry's type or label.
                contact.impps.map { impp ->
                    val protocol = TypeConverter.resolveLabel(
                        type = impp.protocol,
                        label = impp.customProtocol,
                        scope = TypeConverter.Scope.ImProtocol
                    )
                    val labelType = TypeConverter.resolveLabel(
                        type = impp.type,
                        label = impp.label,
                        scope = TypeConverter.Scope.ImType
                    )
                    // The resolved protocol goes into label, while type holds the label resolved
                    // from the entry's own type.
                    ContactItem.InstantMessage(
                        type = labelType,
                        value = impp.value,
                        label = protocol
                    )
                }
            } else null,
            events = if (contact.events.isNotEmpty()) {
                // Events keep every entry, and value is passed through without trimming.
                contact.events.map { event ->
                    val labelType = TypeConverter.resolveLabel(
                        type = event.type,
                        label = event.label,
                        scope = TypeConverter.Scope.event
                    )
                    ContactItem.Event(
                        type = labelType,
                        value = event.value
                    )
                }
            } else null,
            relations = if (contact.relations.isNotEmpty()) {
                contact.relations.map { relation ->
                    val labelType = TypeConverter.resolveLabel(
                        type = relation.type,
                        label = relation.label,
                        scope = TypeConverter.Scope.relation
                    )
                    ContactItem.TypedValue(
                        type = labelType,
                        value = relation.value
                    )
                }
            } else null,
            urls = if (contact.urls.isNotEmpty()) {
                contact.urls.map { guURL ->
                    val labelType = TypeConverter.resolveLabel(
                        type = guURL.type,
                        label = guURL.label,
                        scope = TypeConverter.Scope.url
                    )
                    ContactItem.TypedValue(
                        type = labelType,
                        value = guURL.value
                    )
                }
            } else null,
            sipAddresses = if (contact.sipAddresses.isNotEmpty()) {
                // Relations, URLs and SIP addresses follow the same pattern: all entries are kept,
                // values pass through untrimmed, and the field is null only when the source list
                // is empty.
                contact.sipAddresses.map { sip ->
                    val labelType = TypeConverter.resolveLabel(
                        type = sip.type,
                        label = sip.label,
                        scope = TypeConverter.Scope.sip
                    )
                    ContactItem.TypedValue(
                        type = labelType,
                        value = sip.value
                    )
                }
            } else null
        )
    }
}
