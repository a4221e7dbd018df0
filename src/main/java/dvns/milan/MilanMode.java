/*
 * Maps textual mode names to constants, falling back to Devel for null or any unrecognised string,
 * as the "(default)" marker in getModes advertises.
 */
package dvns.milan;

public enum MilanMode
{
	Normal(1, "Normal"),
	Training(2, "Training"),
	Testing(3, "Testing"),
	Devel(4, "Devel"),
	;

	private int _mode;
	private String _modeName;

	private MilanMode(int mode, String modeName)
	{
		_mode = mode;
		_modeName = modeName;
	}

	public String getModeName()
	{
		return _modeName;
	}

	public static String getModes()
	{
		return "normal|training|testing|devel(default)";
	}

	/**
	 * Input is lower-cased before comparing, so "TRAINING" yields Training, while "devel" itself
	 * falls through to the final default.
	 */
	public static MilanMode find(String modeStr)
	{
		if (modeStr == null) // NOTE: default value
			return Devel;
		if (modeStr.toLowerCase().equals("normal"))
			return Normal;
		if (modeStr.toLowerCase().equals("training"))
			return Training;
		if (modeStr.toLowerCase().equals("testing"))
			return Testing;
		return Devel;
	}
}
