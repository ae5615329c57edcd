package co.taltaria.oxyonwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DappOriginPolicy's rules: https origins, page request shapes, deep links and the blocked notice. */
@RunWith(RobolectricTestRunner.class)
public class DappOriginPolicyTest {
  @Test
  public void httpsOriginKeepsOnlyHttpsHostsAndOtherPorts() {
    assertEquals("https://dapp.example", DappOriginPolicy.httpsOrigin("https://DApp.Example:443/a?b#c"));
    assertEquals("https://dapp.example:8443", DappOriginPolicy.httpsOrigin("https://dapp.example:8443/"));
    assertNull(DappOriginPolicy.httpsOrigin("http://dapp.example/"));
    assertNull(DappOriginPolicy.httpsOrigin("https://user:pass@dapp.example/"));
    assertNull(DappOriginPolicy.httpsOrigin("https:///path"));
    assertNull(DappOriginPolicy.httpsOrigin(null));
  }

  @Test
  public void requestIdsAndMethodsHaveTheirShape() {
    assertTrue(DappOriginPolicy.isValidId("x".repeat(200)));
    assertFalse(DappOriginPolicy.isValidId("x".repeat(201)));
    assertFalse(DappOriginPolicy.isValidId(""));
    assertFalse(DappOriginPolicy.isValidId("a\nb"));
    assertTrue(DappOriginPolicy.isValidMethod("eth_signTypedData_v4"));
    assertTrue(DappOriginPolicy.isValidMethod("m" + "1".repeat(63)));
    assertFalse(DappOriginPolicy.isValidMethod("m" + "1".repeat(64)));
    assertFalse(DappOriginPolicy.isValidMethod("_private"));
    assertFalse(DappOriginPolicy.isValidMethod("eth-call"));
  }

  @Test
  public void browseLinksGiveOnlyHttpsTargets() {
    assertEquals("https://dapp.example/a?b=1",
        DappOriginPolicy.browseLinkTarget("io.oxyon.wallet://browse?url=https%3A%2F%2Fdapp.example%2Fa%3Fb%3D1"));
    assertNull(DappOriginPolicy.browseLinkTarget("io.oxyon.wallet://browse?url=http%3A%2F%2Fdapp.example"));
    assertNull(DappOriginPolicy.browseLinkTarget("io.oxyon.wallet://send?url=https%3A%2F%2Fdapp.example"));
    assertNull(DappOriginPolicy.browseLinkTarget("https://browse?url=https%3A%2F%2Fdapp.example"));
    assertNull(DappOriginPolicy.browseLinkTarget("io.oxyon.wallet:browse"));
  }

  @Test
  public void blockedMessageNamesTheHostOrScheme() {
    assertEquals("Only secure (https) websites can be opened, so evil.example was blocked.",
        DappOriginPolicy.blockedMessage("http://evil.example/x"));
    assertEquals("Only secure (https) websites can be opened, so javascript: was blocked.",
        DappOriginPolicy.blockedMessage("javascript:alert(1)"));
    assertEquals("Only secure (https) websites can be opened.", DappOriginPolicy.blockedMessage(null));
  }
}
