package stub.server;

/** Stub-server calls of this module (see StubServer). */
class AccountApi {
    static void register(StubServer s) {
    }
}
