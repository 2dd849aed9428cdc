/*
 * Defines the numbers shared by the admin and monitor protocols: packet size limits, protocol
 * versions, command codes, response types and error subcodes. Only constants are declared, so
 * building and reading packets is left to the code that uses them.
 */
package welredex.ml.rs;

public class Packet
{
    public static final int MAX_PACKET_SIZE       = 64*1024;
    /**
     * The usable payload is 4 bytes smaller than a full packet: 65536 - 4 = 65532.
     */
    public static final int MAX_PACKET_DATA_SIZE  = MAX_PACKET_SIZE-4;

    public static final int RS_ADMIN_PROTOCOL_0 = 0;
    public static final int RS_ADMIN_PROTOCOL_1 = 1;
    /**
     * The CURRENT constants point at the newest version, so moving to a new version means changing
     * only these lines.
     */
    public static final int RS_ADMIN_PROTOCOL_CURRENT = RS_ADMIN_PROTOCOL_1;
    public static final int RS_MON_PROTOCOL_0 = 0;
    public static final int RS_MON_PROTOCOL_CURRENT = RS_MON_PROTOCOL_0;

    /**
     * Admin commands start at 0xA000 and monitor commands at 0xB000, so the two command sets never
     * share a value.
     */
    public static final int ADMIN_CMD_ADD_BACKEND_SERVER  = 0xA000; // 40960
    public static final int ADMIN_CMD_RESERVED1           = 0xA001;
    public static final int ADMIN_CMD_RESERVED2           = 0xA002;
    public static final int ADMIN_CMD_CONFIG_BEGIN        = 0xA003;
    public static final int ADMIN_CMD_CONFIG_CONTINUE     = 0xA004;
    public static final int ADMIN_CMD_CONFIG_CANCEL       = 0xA005;
    public static final int ADMIN_CMD_CONFIG_COMMIT       = 0xA006;
    public static final int ADMIN_CMD_FINISH              = 0xA007;
    public static final int ADMIN_CMD_ARCHIVE_LOG         = 0xA008;
    public static final int ADMIN_CMD_GET_CONFIG          = 0xA009;
    public static final int ADMIN_CMD_HELLO               = 0xA00A;
    public static final int ADMIN_CMD_GET_RS_LOG_BEGIN    = 0xA00B;
    public static final int ADMIN_CMD_GET_RS_LOG_PATTERN  = 0xA00C;

    public static final int MON_CMD_FINISH          = 0xB000;
    public static final int MON_CMD_GET_SERVER_INFO = 0xB001;
    public static final int MON_CMD_GET_RS_PEER_LIST = 0xB002;
    public static final int MON_CMD_GET_RS_HEALTH   = 0xB003;
    public static final int MON_CMD_GET_TRAFFIC     = 0xB004;
    public static final int MON_CMD_TEST_PROTOCOL_ELEMENTS = 0xB005;
    public static final int MON_CMD_HELLO           = 0xB006;

    /**
     * Response types start at 0 in each protocol and overlap between admin and monitor, so a
     * response code has meaning only together with the protocol it arrived on.
     */
    public static final int ADMIN_RESP_FINISH             = 0;
    public static final int ADMIN_RESP_ERROR              = 1;
    public static final int ADMIN_RESP_CONFIG             = 2;
    public static final int ADMIN_RESP_HELLO              = 3;
    public static final int ADMIN_RESP_GET_RS_LOG_CHARSET = 4;
    public static final int ADMIN_RESP_GET_RS_LOG_CHUNK   = 5;

    public static final int MON_RESP_FINISH              = 0;
    public static final int MON_RESP_ERROR               = 1;
    public static final int MON_RESP_SERVER_INFO         = 2;
    public static final int MON_RESP_RS_PEER_LIST        = 3;
    public static final int MON_RESP_RS_HEALTH           = 4;
    public static final int MON_RESP_BEF_TRAFFIC         = 5;
    public static final int MON_RESP_BE_TRAFFIC          = 6;
    public static final int MON_RESP_CLIENT_TRAFFIC      = 7;
    public static final int MON_RESP_TEST_PROTOCOL_ELEMENTS = 8;
    public static final int MON_RESP_HELLO                = 9;

    /**
     * Error subcodes are numbered separately from the response types above and also start at 0.
     */
    public static final int ADMIN_RESP_ERROR_OUT_OF_SHM            = 0;
    public static final int ADMIN_RESP_ERROR_CONFIG                = 1;
    public static final int ADMIN_RESP_ERROR_ADD_BACKEND_SERVER    = 2;
    public static final int ADMIN_RESP_ERROR_ARCHIVE_LOG           = 3;

    public static final int MON_RESP_ERROR_OUT_OF_SHM  = 0;
}
