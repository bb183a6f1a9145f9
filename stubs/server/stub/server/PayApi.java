package stub.server;

/** Stub-server calls of this module (see StubServer). */
class PayApi {
    static void register(StubServer s) {
    }
}
