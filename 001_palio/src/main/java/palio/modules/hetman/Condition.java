package palio.modules.hetman;

import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

import palio.PalioException;

/**
 * Code that decides: a transition's condition or its code. Absent code succeeds; otherwise the
 * value the code assigns to result decides: a {@link Result} as it is, nothing means success, any
 * other value by Groovy truth.
 */
public class Condition {

	private final String code;

	Condition(String code) {
		this.code = code;
	}

	public Result execute(Object instanceId) throws PalioException {
		if (code == null) {
			return new Result(true);
		}
		Object result = ConfigUtils.execute(code, instanceId);
		if (result instanceof Result) {
			return (Result) result;
		}
		return new Result(result == null || DefaultTypeTransformation.castToBoolean(result));
	}
}
