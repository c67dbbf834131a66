// Stand-in for the host framework's LoginState: the state number of the niagara_login_state cookie.
package javax.baja.web;

public final class LoginState
{
  public LoginState(int state) { this.state = state; }

  public int getState() { return state; }

  private final int state;
}
