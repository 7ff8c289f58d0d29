package model;

/** A measured value of the public state together with its type. */
public class Amount {

	public enum Currency {
		HUNDREDTHS(1),
		UNITS(2),
		SIGNED_TENTHS(3);

		public final int code;

		Currency (int code)
		{
			this.code = code;
		}

		public int getCode ()
		{
			return code;
		}

		/** Null for an unknown code. */
		public static Currency fromCode (int code)
		{
			for (Currency currency : values()) {
				if (currency.code == code)
					return currency;
			}
			return null;
		}
	}

	public final Currency type;
	public final double value;

	public Amount (Currency type, double value)
	{
		this.type = type;
		this.value = value;
	}

	public Currency getType ()
	{
		return type;
	}

	public Double getValue ()
	{
		return value;
	}
}
