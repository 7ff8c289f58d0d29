/*
 * Holds the outcome of a lock command in final fields, all set by one constructor; getters expose
 * the overall code, the response data and the per-user results. The nested UserCommandResult
 * carries one user's id, code and data, and the outer list holds these. toString renders both
 * levels as text.
 */
package com.tapkey.mobile.model;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.ServerClockTime;

import protocol.PublicStateData;

/**
 * Outcome of a lock command: the overall code, the command's response data and the per-user
 * results, with the lock and server times and the public state the command ran against.
 */
public class CommandResult {

    /**
     * The declaration order is a priority: across several users the code with the lowest ordinal
     * wins, so Ok comes first.
     */
    public enum CommandResultCode {
        Ok,
        UnknownTagType,
        LockVersionTooOld,
        LockVersionTooYoung,
        WrongLockMode,
        LockNotFullyAssembled,
        LockDateTimeInvalid,
        Unauthorized_NotYetValid,
        TemporarilyUnauthorized,
        Unauthorized,
        ServerCommunicationError,
        LockCommunicationError,
        UserSpecificError,
        TechnicalError
    }

    private final Date lockTime;
    private final ServerClockTime serverTime;
    private final CommandResultCode commandResultCode;
    /**
     * Typed as Object; toString special-cases a byte[] value so its contents are printed rather
     * than the array's identity hash.
     */
    private final Object responseData;
    private final List<UserCommandResult> userCommandResults;
    private final PublicStateData publicState;

    /**
     * Stores each argument as given, with no null checks; the list reference itself is kept, so
     * later changes by the caller show through getUserCommandResults.
     */
    public CommandResult(Date lockTime, ServerClockTime serverTime, CommandResultCode commandResultCode, Object responseData,
            List<UserCommandResult> userCommandResults, PublicStateData publicState) {
        this.lockTime = lockTime;
        this.serverTime = serverTime;
        this.commandResultCode = commandResultCode;
        this.responseData = responseData;
        this.userCommandResults = userCommandResults;
        this.publicState = publicState;
    }

    public CommandResultCode getCommandResultCode() {
        return commandResultCode;
    }

    public Object getResponseData() {
        return responseData;
    }

    public List<UserCommandResult> getUserCommandResults() {
        return userCommandResults;
    }

    @Override
    public String toString() {
        // serverTime is checked for null before getBestTime is called, and publicState is not part
        // of the text.
        return "CommandResult{commandResultCode=" + commandResultCode
                + ", lockTime=" + lockTime
                + ", serverTime=" + (serverTime == null ? null : serverTime.getBestTime())
                + ", responseData=" + (responseData instanceof byte[] ? Arrays.toString((byte[]) responseData) : responseData)
                + ", userCommandResults=" + userCommandResults + "}";
    }

    /**
     * The result of a command for one user (null for commands sent without a user).
     */
    public static class UserCommandResult {

        /**
         * Per-user codes, separate from CommandResultCode; the names overlap but the order
         * differs, so an ordinal in one does not name the same case in the other, e.g.
         * Unauthorized is 9 in CommandResultCode but 3 here.
         */
        public enum UserCommandResultCode {
            Ok,
            LockCommunicationError,
            ServerCommunicationError,
            Unauthorized,
            UnauthorizedAtThisTime,
            TemporarilyUnauthorized,
            LockDateTimeInvalid,
            LockNotFullyAssembled,
            BindingError,
            TechnicalError
        }

        private final String userId;
        private final UserCommandResultCode userCommandResultCode;
        private final Object responseData;

        public UserCommandResult(String userId, UserCommandResultCode userCommandResultCode, Object responseData) {
            this.userId = userId;
            this.userCommandResultCode = userCommandResultCode;
            this.responseData = responseData;
        }

        public String getUserId() {
            return userId;
        }

        public UserCommandResultCode getUserCommandResultCode() {
            return userCommandResultCode;
        }

        public Object getResponseData() {
            return responseData;
        }

        @Override
        public String toString() {
            // Leaves responseData out, so the outer toString shows only id and code per user.
            return "UserCommandResult{userId=" + userId + ", userCommandResultCode=" + userCommandResultCode + "}";
        }
    }
}
