package stub.server;

/** Stub-server calls of this module (see StubServer). */
class LessonVideoApi {
    static void register(StubServer s) {
    }
}
