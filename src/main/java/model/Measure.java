package model;

/** A measured value of the public state together with its type. */
public class Measure {

	public enum MeasureType {
		HUNDREDTHS(1),
		UNITS(2),
		SIGNED_TENTHS(3);

		public final int code;

		MeasureType (int code)
		{
			this.code = code;
		}

		public int getCode ()
		{
			return code;
		}

		/** Null for an unknown code. */
		public static MeasureType fromCode (int code)
		{
			for (MeasureType type : values()) {
				if (type.code == code)
					return type;
			}
			return null;
		}
	}

	public final MeasureType type;
	public final double value;

	public Measure (MeasureType type, double value)
	{
		this.type = type;
		this.value = value;
	}

	public MeasureType getType ()
	{
		return type;
	}

	public Double getValue ()
	{
		return value;
	}
}
