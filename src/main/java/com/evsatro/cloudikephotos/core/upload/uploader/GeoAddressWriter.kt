/*
 * Turns Android geocoder Address results into GeoDto data. fillGeo owns the list and coordinates,
 * and fillAddress copies each result's language, locality and joined address lines into one
 * GeoDto.Address.
 */
package com.evsatro.cloudikephotos.core.upload.uploader

import android.location.Address
import android.text.TextUtils
import com.evsatro.cloudikephotos.remote.dto.GeoDto

/**
 * Writes the coordinates and one GeoDto.Address per geocoder result into outputGeo, replacing any
 * addresses it already held. An empty result list leaves an empty list.
 */
object GeoAddressWriter {
    fun fillGeo(outputGeo: GeoDto, latitude: Double, longitude: Double, locationAddresses: List<Address>) {
        // The list is attached to outputGeo before the loop fills it, so outputGeo ends up holding
        // the filled entries through the same reference.
        val addresses = mutableListOf<GeoDto.Address>()
        outputGeo.let {
            it.addresses = addresses
            it.latitude = latitude
            it.longitude = longitude

            for (address in locationAddresses) {
                val geoAddress = GeoDto.Address()
                fillAddress(geoAddress, address)
                addresses.add(geoAddress)
            }
        }
    }

    private fun fillAddress(geoAddress: GeoDto.Address, address: Address) {
        // Takes the language code of the Address's locale, for example "en".
        geoAddress.lang = address.locale.language
        geoAddress.locality = address.locality

        // maxAddressLineIndex is -1 when the Address has no lines, so maxIndex 0 selects the empty
        // string below; an index of 1 gives maxIndex 2 and a result such as "Main St 1,
        // Springfield".
        val maxIndex = address.maxAddressLineIndex + 1

        val fullAddress = if (maxIndex > 0) {
            // Seeded with "" only to size the array; the loop overwrites every slot.
            val ss = Array(maxIndex) { "" as CharSequence }
            for (i in 0 until maxIndex) {
                ss[i] = address.getAddressLine(i)
            }
            TextUtils.join(", ", ss)
        } else ""
        geoAddress.address = fullAddress

        // Components are always set to an empty list here, whatever the Address holds.
        val components = emptyList<Any>()
        geoAddress.components = components
    }
}
