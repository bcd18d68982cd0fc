/*
 * Stores one location fix as a Realm object keyed by its time in seconds, and lets it pass between
 * Android components as a Parcelable. The companion converts to and from
 * android.location.Location, scaling time between milliseconds and seconds, and copies instances
 * field by field. The parcel constructor and writeToParcel must keep the same field order, since
 * each reads back exactly the sequence the other wrote.
 */
package net.quasanor.prometheus.detexcore.tracker.entity

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Position() : RealmObject(), Parcelable  {

    /**
     * Primary key, in seconds when built by formLocation, so two fixes within the same second get
     * the same key.
     */
    @PrimaryKey
    var time = 0L
    var latitude = 0.0
    var longitude = 0.0
    var altitude = 0.0
    var speed = 0f // m/s
    var bearing = 0f // degree
    var isSend = false
    var provider: String? = ""
    var isSos: Boolean = false
    var isAssist: Boolean = false
    var event: String? = null

    /**
     * Reads the fields in the exact order writeToParcel writes them; the booleans come back from
     * single bytes where 1 means true.
     */
    protected constructor(parcel: Parcel) : this() {
        time = parcel.readLong()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        altitude = parcel.readDouble()
        speed = parcel.readFloat()
        bearing = parcel.readFloat()
        isSend = parcel.readByte().toInt() == 1
        provider = parcel.readString()
        isSos = parcel.readByte().toInt() == 1
        isAssist = parcel.readByte().toInt() == 1
        event = parcel.readString()
    }

    override fun toString(): String {
        return "Position{time=${time}, latitude=${latitude}, longitude=${longitude}, altitude=${altitude}, speed=${speed}, " +
                "bearing=${bearing}, isSend=${isSend}, provider=${provider}, " +
                "SOS=${isSos}, ASSIST=${isAssist}, " +
                "EVENT=$event}"
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(time)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeDouble(altitude)
        dest.writeFloat(speed)
        dest.writeFloat(bearing)
        dest.writeByte((if (isSend) 1 else 0).toByte())
        dest.writeString(provider)
        dest.writeByte((if (isSos) 1 else 0).toByte())
        dest.writeByte((if (isAssist) 1 else 0).toByte())
        dest.writeString(event)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<Position> = object : Parcelable.Creator<Position> {
            override fun createFromParcel(parcel: Parcel): Position {
                return Position(parcel)
            }

            override fun newArray(size: Int): Array<Position?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun formLocation(location: Location): Position {
            val pos = Position()
            // Location time is in milliseconds and integer division drops the fraction, so 1500 ms
            // becomes 1 s and toLocation later gives back 1000 ms.
            pos.time = location.time / 1000
            pos.latitude = location.latitude
            pos.longitude = location.longitude
            // Rounds altitude to whole metres, for example 12.6 becomes 13.0.
            pos.altitude = Math.round(location.altitude).toDouble()
            pos.speed = location.speed
            pos.bearing = location.bearing
            pos.provider = location.provider
            return pos
        }

        @JvmStatic
        fun toLocation(position: Position): Location {
            // Only the fields shared with Location are restored; isSend, isSos, isAssist and event
            // are not carried over.
            val result = Location("")
            result.time = position.time * 1000
            result.latitude = position.latitude
            result.longitude = position.longitude
            result.altitude = position.altitude
            result.speed = position.speed
            result.bearing = position.bearing
            result.provider = position.provider
            return result
        }

        @JvmStatic
        fun copy(src: Position) : Position {
            // Builds a new instance through the no-argument constructor and copies every field,
            // including the flags and event.
            val to = Position()
            to.time = src.time
            to.latitude = src.latitude
            to.longitude = src.longitude
            to.altitude = src.altitude
            to.speed = src.speed
            to.bearing = src.bearing
            to.provider = src.provider
            to.isSend = src.isSend
            to.isSos = src.isSos
            to.isAssist = src.isAssist
            to.event = src.event
            return to
        }
    }


}
