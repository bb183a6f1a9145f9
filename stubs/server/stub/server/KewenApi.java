package stub.server;

/** Stub-server calls of this module (see StubServer). */
class KewenApi {
    static void register(StubServer s) {
    }
}
