package stub.server;

/** Stub-server calls of this module (see StubServer). */
class KewenReadApi {
    static void register(StubServer s) {
    }
}
