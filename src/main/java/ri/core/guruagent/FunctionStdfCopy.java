package ri.core.guruagent;

/**
 * Copies STDF objects the way FunctionCopy does. No STDF to SDLP converter exists, so
 * CONVERTSTDFTOSDLP=true only logs that the objects go out unconverted.
 */
public class FunctionStdfCopy extends FunctionCopy {
	@Override
	public String getFunctionTitle() { return "Guru Agent: STDF Copy Function"; }

	@Override
	protected void doYourThing() {
		if (isConvertStdfToSdlp()) log(1, "STDF to SDLP conversion is not supported: STDF objects are copied unconverted.");
		super.doYourThing();
	}
}
