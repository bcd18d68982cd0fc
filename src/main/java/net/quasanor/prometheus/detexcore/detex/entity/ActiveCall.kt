package net.quasanor.prometheus.detexcore.detex.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Active call entity
 *
 * @param callId unique string id
 * @param objectId destination object id
 * @param sourceName source name
 * @param targetName destination name
 * @param destType object destination type (private or group)
 * @param callType default call type (TX or RX)
 */
data class ActiveCall(var callId: String, var objectId: String, var sourceName: String, var targetName: String, var destType: DestinationType, var callType: CallTypes): Parcelable
{

    var startTime: Long = 0
        private set
    var sampleTime: Long = 0
    var isStub: Boolean = false
        private set
    var isBuzy: Boolean = false
        private set
    var state: CallState = CallState.STATE_DEFAULT
        // A stub ignores every state write, so STUB and BUSY always stay at STATE_DEFAULT.
        set (value)
        {
            if (!isStub)
                field = value
        }

    init
    {
        // Times are whole seconds since the epoch, e.g. 1700000000999 ms becomes 1700000000. The
        // clock is read twice, so the two values can differ by a second.
        startTime = System.currentTimeMillis() / 1000
        sampleTime = System.currentTimeMillis() / 1000
    }

    // Only stubs come from here. isStub is set after init, so the state setter is already blocked
    // by the time anyone uses the object.
    private constructor() : this("", "", "", "", DestinationType.PRIVATE, CallTypes.STATE_TX)
    {
        isStub = true
    }

    // Fields are read in exactly the order writeToParcel writes them. Any change to one side must
    // be made on the other too.
    protected constructor(source: Parcel): this(
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            DestinationType.values()[source.readInt()],
            CallTypes.values()[source.readInt()]
    )
    {
        startTime = source.readLong()
        sampleTime = source.readLong()
        isStub = source.readInt() == 1
        isBuzy = source.readInt() == 1
        // Runs after isStub is restored, so a stub read from a Parcel keeps STATE_DEFAULT whatever
        // ordinal was written.
        state = CallState.values()[source.readInt()]
    }

    /**
     * Write data to Parcel
     *
     * @param dest destination Parcel pointer
     * @param flags system flags
     */
    override fun writeToParcel(dest: Parcel, flags: Int)
    {
        dest.writeString(callId)
        dest.writeString(objectId)
        dest.writeString(sourceName)
        dest.writeString(targetName)
        // Enums travel as ordinals, so reordering or inserting constants changes what a reader
        // decodes.
        dest.writeInt(destType.ordinal)
        dest.writeInt(callType.ordinal)
        dest.writeLong(startTime)
        dest.writeLong(sampleTime)
        dest.writeInt(if (isStub) 1 else 0)
        dest.writeInt(if (isBuzy) 1 else 0)
        dest.writeInt(state.ordinal)
    }

    /**
     * Get content description
     *
     * @return 0
     */
    override fun describeContents(): Int = 0

    enum class DestinationType
    {
        GROUP,
        PRIVATE
    }

    enum class CallTypes
    {
        STATE_TX,
        STATE_RX
    }

    enum class CallState
    {
        STATE_DEFAULT,
        STATE_ENTER,
        STATE_PRESSED,
        STATE_RELEASED,
        STATE_FINISHED
    }

    companion object
    {
        /**
         * ActiveCall creator object
         */
        @JvmField val CREATOR = object: Parcelable.Creator<ActiveCall>
        {

            /**
             * Create ActiveCall instance from Parcel data
             *
             * @param source Parcel pointer
             * @return ActiveCall instance
             */
            override fun createFromParcel(source: Parcel?): ActiveCall = source?.let { ActiveCall(it) } ?: STUB

            /**
             * Create ActiveCall empty array for target size
             *
             * @param size array size
             * @return ActiveCall empty array
             */
            override fun newArray(size: Int): Array<ActiveCall?> = arrayOfNulls<ActiveCall?>(size)

        }

        /**
         * Stub active call object
         */
        val STUB = ActiveCall()

        /**
         * Stub object (busy)
         */
        val BUSY = ActiveCall().apply {
            // Set from the companion because the setter is private. BUSY is also a stub, so its
            // state cannot change.
            isBuzy = true
        }
    }
}
