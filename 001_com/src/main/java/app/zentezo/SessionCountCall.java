package app.zentezo;

final class SessionCountCall extends Dispatcher.CallHandler {
    SessionCountCall() {
    }

    @Override
    public Object handle(int i, long j, String str, Object obj) {
        return SessionStore.getInstance(ContextHolder.getInstance().getContext()).getCount();
    }
}
