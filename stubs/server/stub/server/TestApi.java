package stub.server;

/** Stub-server calls of this module (see StubServer). */
class TestApi {
    static void register(StubServer s) {
    }
}
