package app.zentezo;

final class SessionIdCall extends Dispatcher.CallHandler {
    SessionIdCall() {
    }

    @Override
    public Object handle(int i, long j, String str, Object obj) {
        return SessionStore.getInstance(ContextHolder.getInstance().getContext()).getId();
    }
}
