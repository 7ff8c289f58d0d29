/*
 * Checked exception describing a failed lock command. It carries the user the command ran for, the
 * overall result code and the user-level result code, each exposed through a getter, and sets no
 * message or cause.
 */
package app.ble;

import com.tapkey.mobile.model.CommandResult;

import net.dalsalix.mc.model.InternalUser;

public class CommandException extends Exception
{
    public final InternalUser user;
    public final CommandResult.CommandResultCode resultCode;
    public final CommandResult.UserCommandResult.UserCommandResultCode userResultCode;

    public CommandException(InternalUser user, CommandResult.CommandResultCode resultCode, CommandResult.UserCommandResult.UserCommandResultCode userResultCode)
    {
        this.user = user;
        this.resultCode = resultCode;
        this.userResultCode = userResultCode;
    }

    public CommandResult.CommandResultCode getResultCode()
    {
        return resultCode;
    }

    public InternalUser getUser()
    {
        return user;
    }

    public CommandResult.UserCommandResult.UserCommandResultCode getUserResultCode()
    {
        return userResultCode;
    }
}
