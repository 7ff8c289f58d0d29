/*
 * Builds analytics events for lock interactions and converts a lock's public state data into
 * LockState objects. createEventWithValue and createInteractionEvent fill an event's category,
 * action, label and numbered custom dimensions from the session, command result, public state and
 * lock type. The toLockState entry points read the measures, clock, version and battery fields,
 * and fill defaults for a missing sequence value, battery state and status value.
 */
package app.support;

import com.tapkey.mobile.model.CommandResult;
import com.tapkey.mobile.model.LockState;
import com.tapkey.mobile.model.PublicStateInfo;

import sessions.TagSession;

import java.util.List;

import model.Timestamp;
import protocol.ConnectionType;
import model.Measure;
import protocol.PublicStateData;
import encoding.HexEncoder;
import lock.LockContext;

import net.dalsalix.mc.model.AnalyticsEvent;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.ServerClockTime;

public class LockStateMapper
{
    /**
     * Custom dimension indexes 1 to 7, under which each event field is reported.
     */
    private static final int ANALYTICS_DIMENSION_MANUFACTURER_ID = 1;
    private static final int ANALYTICS_DIMENSION_MODEL_NAME = 2;
    private static final int ANALYTICS_DIMENSION_LOCK_TYPE = 3;
    private static final int ANALYTICS_DIMENSION_PUBLIC_STATE_VERSION = 4;
    private static final int ANALYTICS_DIMENSION_CONNECTION_TYPE = 5;
    private static final int ANALYTICS_DIMENSION_SIGNAL_STRENGTH = 6;
    private static final int ANALYTICS_DIMENSION_COMMAND_SUCCESS = 7;

    /**
     * Builds the same event as createInteractionEvent, with the numeric value attached.
     */
    public static AnalyticsEvent createEventWithValue(TagSession tagSession, CommandResult commandResult, String action,
                                                      PublicStateData publicStateData, LockType lockType, boolean commandSuccess, long value) {
        return createInteractionEvent(tagSession, commandResult, action, publicStateData, lockType, commandSuccess)
                .setValue(value);
    }

    public static AnalyticsEvent createInteractionEvent(TagSession tagSession, CommandResult commandResult, String action, PublicStateData publicStateData,
                                                        LockType lockType, boolean commandSuccess)
    {
        // A null commandResult marks a call that threw and is labelled "exception". Otherwise the
        // label is the text of the result code.
        AnalyticsEvent event = new AnalyticsEvent()
                .setCategory("lock_interaction")
                .setAction(action)
                .setLabel(commandResult == null ? "exception" : commandResult.getCommandResultCode().toString());

        // The signal strength, lock type and version dimensions depend on public state data.
        // Without it, lockType is ignored as well.
        if (publicStateData != null) {
            Integer signalStrength = findSignalStrength(publicStateData);
            if (signalStrength != null)
                event.setCustomDimension(ANALYTICS_DIMENSION_SIGNAL_STRENGTH, Integer.toString(signalStrength));

            if (lockType != null) {
                Integer manufacturerId = lockType.getManufacturerId();
                if (manufacturerId != null)
                    event.setCustomDimension(ANALYTICS_DIMENSION_MANUFACTURER_ID, Integer.toString(manufacturerId));

                // Model name and type id are set even when null; only the manufacturer id is
                // guarded.
                event.setCustomDimension(ANALYTICS_DIMENSION_MODEL_NAME, lockType.getModelName())
                        .setCustomDimension(ANALYTICS_DIMENSION_LOCK_TYPE, lockType.getId());
            }

            event.setCustomDimension(ANALYTICS_DIMENSION_PUBLIC_STATE_VERSION, Integer.toString(publicStateData.getVersion()));
        }


        // tagSession must be non-null. A null connection type reports a fixed fallback, and a
        // value outside the three listed cases sets no connection dimension.
        ConnectionType connType = tagSession.getConnectionType();
        if(null == connType) {
            event.setCustomDimension(ANALYTICS_DIMENSION_CONNECTION_TYPE, "unkown");
        } else {
            switch (connType) {
                case BLE:
                    event.setCustomDimension(ANALYTICS_DIMENSION_CONNECTION_TYPE, "ble");
                    break;
                case NFC_RW:
                    event.setCustomDimension(ANALYTICS_DIMENSION_CONNECTION_TYPE, "nfc_rw");
                    break;
                case NFC_HCE:
                    event.setCustomDimension(ANALYTICS_DIMENSION_CONNECTION_TYPE, "hce");
                    break;
            }
        }

        event.setCustomDimension(ANALYTICS_DIMENSION_COMMAND_SUCCESS, commandSuccess ? "true" : "false");

        return event;
    }

    /**
     * Returns the first signed-tenths measure rounded to a whole number (for example, -67.6 gives
     * -68). Returns null when the state, its measures or such a measure is missing. Types are
     * matched by code, and measures without a type are skipped.
     */
    public static Integer findSignalStrength(PublicStateData publicStateData)
    {
        if (publicStateData == null)
            return null;

        List<Measure> measures = publicStateData.getMeasures();
        if (measures == null)
            return null;

        for (Measure measure : measures)
        {
            if (measure.getType() == null)
                continue;

            if (measure.getType().getCode() == Measure.MeasureType.SIGNED_TENTHS.getCode())
            {
                return Long.valueOf(Math.round(measure.getValue())).intValue();
            }
        }

        return null;
    }

    /**
     * Unlike toLockStateFromQuery, this does not accept null input.
     */
    public static LockState toLockStateFromInfo(PublicStateInfo publicStateInfo) {
        return toLockState(publicStateInfo.getPublicState(), publicStateInfo.getQueriedAt());
    }

    public static LockState toLockStateFromQuery(LockContext result) {
        if(result == null)
            return null;

        return toLockState(result.getPublicState(), result.getQueriedAt());
    }

    /**
     * state, its clock and queriedAt must be non-null, since each is dereferenced without checks.
     */
    public static LockState toLockState(PublicStateData state, ServerClockTime queriedAt) {
        int powerState = state.getPowerState();

        String publicKey = HexEncoder.encode(state.getPublicKey());

        int version = state.getVersion();
        // Splits the version into high and low nibble: 35 becomes "2.3".
        String versionFormatted = (version / 16) + "." + (version % 16);

        Long sequenceValue = state.getSequenceValue();
        Timestamp lockClock = state.getClock();
        Timestamp queriedClock = Timestamp.fromTime(queriedAt.getBestTime());

        // Positive when the lock clock is ahead of the queried time: a lock 1000 ms ahead gives
        // 1000.
        Long clockOffset = state.getClock().getMillis() - queriedClock.getMillis();
        // True when the best known time is the server's time rather than another source.
        boolean isServerTime = (queriedAt.getBestTime() == queriedAt.getServerTime());

        boolean isOwned = (state.getOwnerCount() > 0);

        String lockName = state.getLockName();
        String lockType = state.getLockType();
        String lockSerialNo = state.getLockSerialNo();

        Integer batteryLevel = state.getBatteryLevel();
        String batteryState = state.getBatteryState();

        // Flags offsets beyond one minute in either direction: 90000 ms or -90000 ms gives true,
        // and 60000 gives false.
        boolean clockSync = Math.abs(clockOffset) > 60 * 1000;

        Double distance = null;

        Double distanceError = null;
        Double signalStrength = null;
        List<Measure> measures = state.getMeasures();
        if (measures != null)
        {
            // Unlike findSignalStrength, the last measure of each type wins here.
            for (Measure measure : measures) {
                if (measure.getType() == null)
                    continue;

                if (measure.getType().getCode() == Measure.MeasureType.HUNDREDTHS.getCode()) {
                    distance = measure.getValue();
                } else if (measure.getType().getCode() == Measure.MeasureType.UNITS.getCode()) {
                    distanceError = measure.getValue();
                } else if (measure.getType().getCode() == Measure.MeasureType.SIGNED_TENTHS.getCode()) {
                    signalStrength = measure.getValue();
                }
            }
        }

        // A missing sequence value or status value becomes 0, and a missing battery state becomes
        // an empty string. Distance, its error and signal strength stay null when no matching
        // measure exists.
        return new LockState(
                state.getPublicKey(),
                publicKey,
                powerState,
                versionFormatted,
                version,
                sequenceValue != null ? sequenceValue : 0,
                lockClock.getTimestamp(),
                clockOffset,
                isServerTime,
                distance,
                distanceError,
                signalStrength,
                lockName,
                lockType,
                lockSerialNo,
                isOwned,
                clockSync,
                batteryLevel,
                batteryState != null ? batteryState : "",
                state.getStatusValue() == null ? 0 : state.getStatusValue().intValue());
    }
}
