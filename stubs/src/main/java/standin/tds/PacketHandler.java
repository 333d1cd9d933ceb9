// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

/**
 * Handles one reassembled client message of a TDS packet type (1 SQL batch, 3 RPC, 0x10 LOGIN7,
 * 0x12 PRELOGIN, 7 bulk load, 14 transaction manager, 17 SSPI). Registered with
 * {@link TdsServer#registerPacketHandler}. The handler writes its reply tokens into {@code out};
 * the session adds the final DONE if none was written and sends the reply as packet type 4.
 */
@FunctionalInterface
public interface PacketHandler {
    void handle(Session session, byte[] payload, TdsWriter out) throws Exception;
}
