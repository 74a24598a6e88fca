/* Stand-in for the Flutter embedding's FlutterActivity (minified name je): it creates the engine,
   lets the app configure it and shows a plain view in place of Flutter's. */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class je extends Activity {
  /** The Dart side reaches the channels through it. */
  public re engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    engine = new re();
    configureFlutterEngine(engine);
    setContentView(new View(this));
  }

  public void configureFlutterEngine(re flutterEngine) {
  }
}
