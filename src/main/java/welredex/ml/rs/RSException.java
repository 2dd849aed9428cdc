/*
 * A checked exception that carries a numeric code along with its message. The code comes from the
 * RSE enum, and the message is looked up by a resource key built from the enum name.
 */
package welredex.ml.rs;

public class RSException extends Exception {

    /**
     * The constructors copy this from RSE._code, so callers can branch on the code without parsing
     * the message; 0 matches NO_ERROR.
     */
    public int _code = 0;

    /**
     * Codes run from 0 to 41 in declaration order, and each _name repeats the constant's
     * identifier, which the constructor uses to form the resource key.
     */
    public enum RSE {
        NO_ERROR(0, "NO_ERROR"),

        DOMAIN_NOT_FOUND(1, "DOMAIN_NOT_FOUND"),
        HOST_NOT_FOUND(2, "HOST_NOT_FOUND"),
        BACKEND_FARM_NOT_FOUND(3, "BACKEND_FARM_NOT_FOUND"),
        BACKEND_SERVER_NOT_FOUND(4, "BACKEND_SERVER_NOT_FOUND"),
        DOMAIN_ALREADY_EXIST(5, "DOMAIN_ALREADY_EXIST"),
        HOST_ALREADY_EXIST(6, "HOST_ALREADY_EXIST"),
        BACKEND_FARM_ALREADY_EXIST(7, "BACKEND_FARM_ALREADY_EXIST"),
        BACKEND_SERVER_ALREADY_EXIST(8, "BACKEND_SERVER_ALREADY_EXIST"),
        NULL_DOMAIN(9, "NULL_DOMAIN"),
        NULL_HOST(10, "NULL_HOST"),						// 'empty' host
        NULL_BACKEND_FARM(11, "NULL_BACKEND_FARM"),
        NULL_BACKEND_SERVER_ID(12, "NULL_BACKEND_SERVER_ID"),
        BAD_HTTP_PORT(13, "BAD_HTTP_PORT"),
        BAD_HTTPS_PORT(14, "BAD_HTTPS_PORT"),
        BAD_ENABLE(15, "BAD_ENABLE"),
        BAD_VERBOSITY(16, "BAD_VERBOSITY"),
        BAD_SHARED_MEM(17, "BAD_SHARED_MEM"),
        BAD_AUTO_STOP(18, "BAD_AUTO_STOP"),
        BAD_OE_TIMEOUT_MINUTE(19, "BAD_OE_TIMEOUT_MINUTE"),
        BAD_MAC(20, "BAD_MAC"),
        BAD_TOKEN(21, "BAD_TOKEN"),
        BAD_UP_TRIP_LIMIT(22, "BAD_UP_TRIP_LIMIT"),
        BAD_DOWN_TRIP_LIMIT(23, "BAD_DOWN_TRIP_LIMIT"),
        BAD_CLIENT_SECURITY(24, "BAD_CLIENT_SECURITY"),
        BAD_BACKEND_SECURITY(25, "BAD_BACKEND_SECURITY"),
        BAD_URL(26, "BAD_URL"),				// URL is malformed
        BAD_COMMUNICATION(27, "BAD_COMMUNICATION"),
        BAD_CONFIG(28, "BAD_CONFIG"), 				// client config is malformed
        BAD_PROTOCOL(29, "BAD_PROTOCOL"), 			// got response for unknown command
        BAD_AUTH(30, "BAD_AUTH"),					// auth failed
        BAD_HTTP_RESPONSE(31, "BAD_HTTP_RESPONSE"),
        PACKET_OVERFLOW(32, "PACKET_OVERFLOW"),		// client or server put too much data into packet
        OUT_OF_SHM(33, "OUT_OF_SHM"),
        BAD_IO(34, "BAD_IO"),
        ARCHIVE_LOG_FAILED(35, "ARCHIVE_LOG_FAILED"),
        UNKNOWN_ERROR_ID(36, "UNKNOWN_ERROR_ID"),
        UNEXPECTED_RESPONSE_PACKET(37, "UNEXPECTED_RESPONSE_PACKET"),
        BAD_STRING(38, "BAD_STRING"),
        SNAPSHOT_INTERRUPTED(39, "SNAPSHOT_INTERRUPTED"),
        RS_NOT_SUPPORT_OPERATION(40, "RS_NOT_SUPPORT_OPERATION"),
        LAST_CODE(41, "LAST_CODE");

        public final int _code;
        public final String _name;

        RSE(int code, String name)
        {
            this._code = code;
            this._name = name;
        }
    }

    public RSException(RSE err, String ... args)
    {
        // The key is "RSE_" plus the name: BAD_URL looks up "RSE_BAD_URL", and args are passed on
        // for the message text.
        super(Resource.getString("RSE_" + err._name, args));
        _code = err._code;
    }

    public RSException(String ctx, RSException e)	// prefix the message of e with ctx, keep its code
    {
        // Wrapping keeps the inner code: adding "connect" to a BAD_AUTH failure gives "connect: "
        // plus its message, with code 30 unchanged.
        super(ctx + ": " + e.getMessage());
        _code = e._code;
    }
}
