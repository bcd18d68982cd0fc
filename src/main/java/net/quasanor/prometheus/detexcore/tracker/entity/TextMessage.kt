/*
 * Stores one text message as a Realm object keyed by time, and makes it Parcelable so it can be
 * passed between Android components. The parcel constructor and writeToParcel share one field
 * order, with the delivered flag packed into a single byte.
 */
package net.quasanor.prometheus.detexcore.tracker.entity

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

@RealmClass
open class TextMessage() : RealmObject(), Parcelable {

    /**
     * Primary key, so each stored message needs its own time value.
     */
    @PrimaryKey
    var time: Long = 0
    var text: String? = null
    var path: String? = null
    // Stored under the field name "isDelivered"
    @RealmField(name = "isDelivered")
    var isDelivered: Boolean = false
    var type: String? = null

    protected constructor(parcel: Parcel) : this() {
        time = parcel.readLong()
        text = parcel.readString()
        path = parcel.readString()
        // Any nonzero byte reads as delivered, while writeToParcel only ever writes 1 or 0.
        isDelivered = parcel.readByte() != 0.toByte()
        type = parcel.readString()
    }

    /**
     * Must keep the same order as the parcel constructor, which reads these fields back in
     * sequence.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(time)
        dest.writeString(text)
        dest.writeString(path)
        dest.writeByte(if (isDelivered) 1 else 0)
        dest.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "TextMessage{" +
                "time=" + time +
                ", text='" + text + '\'' +
                ", path='" + path + '\'' +
                ", delivered=" + isDelivered +
                ", type='" + type + '\'' +
                '}'
    }



    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<TextMessage> = object : Parcelable.Creator<TextMessage> {
            override fun createFromParcel(parcel: Parcel): TextMessage {
                return TextMessage(parcel)
            }

            override fun newArray(size: Int): Array<TextMessage?> {
                return arrayOfNulls(size)
            }
        }
    }


}
