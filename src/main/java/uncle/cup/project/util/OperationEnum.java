/*
 * String keys naming the two kinds of operation target: channel and program.
 */
package uncle.cup.project.util;

public class OperationEnum {
	
	public static final String CHANNEL = "channel";
	public static final String PROGRAM = "program";
}
