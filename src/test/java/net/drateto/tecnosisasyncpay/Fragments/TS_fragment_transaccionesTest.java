/*
 * Checks the movements screen reached from the bottom bar. It has four tabs, each a ViewPager2
 * page with its own list fed by ServidorPagos, and each adapter counts one row more than its
 * movements, the footer that leads to the next page. The first test seeds a recharge, a sale and
 * its cancellation through the app API, then opens the ticket and movement dialogs. The second
 * test seeds 25 recharges and checks paging by 20 and the ultid that each load sent.
 */
package net.drateto.tecnosisasyncpay.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_TransaccionesBillete;
import net.drateto.tecnosisasyncpay.Dialogs.TS_dialog_TransaccionesInfo;
import net.drateto.tecnosisasyncpay.PruebaRecarga;
import net.drateto.tecnosisasyncpay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.stream.Collectors;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_fragment_transaccionesTest extends PruebaRecarga {

    @Test
    public void cuatroPestanasConSusDetalles() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        // One recharge of 1000 cents, then tipo 1 and tipo 2 of the same ticket, both for 150.
        ServidorPagos.recargar(ana, 1000);
        vender(ana, "1", 150);
        vender(ana, "2", 150);
        Fragment pestanas = irA(principal("ana", "clave1"), R.id.TS_nvRegistroFragment);

        TabLayout tabs = pestanas.requireView().findViewById(R.id.tab_layout);
        assertEquals("Todas Billetes Recargas Bonificaciones", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
        ListView todas = lista(pestanas, 0);
        // All shows the three movements plus the footer, while Billetes and Recargas each show one
        // movement plus the footer.
        esperar(() -> todas.getAdapter().getCount() == 3 + 1);
        esperar(() -> lista(pestanas, 1).getAdapter().getCount() == 1 + 1 && lista(pestanas, 2).getAdapter().getCount() == 1 + 1);
        assertEquals("Anulación billete Billete línea 12 Recarga Saldo", concepto(todas, 0) + " " + concepto(todas, 1) + " " + concepto(todas, 2));

        // A ticket row asks the server for the ticket.
        Fragment pagina = pestanas.getChildFragmentManager().findFragmentByTag("f0");
        // Row 1 is the sale, and its dialog is added to the page's child fragment manager once the
        // server answers.
        todas.performItemClick(fila(todas, 1), 1, 1);
        esperar(() -> pagina.getChildFragmentManager().findFragmentByTag("DialogVerBillete") != null);
        TS_Dialog_TransaccionesBillete billete = (TS_Dialog_TransaccionesBillete) pagina.getChildFragmentManager().findFragmentByTag("DialogVerBillete");
        assertEquals("Línea 12", ((TextView) billete.requireView().findViewById(R.id.TS_txtTB_Linea)).getText().toString());

        // The cancellation opens as a movement, with the link to the ticket it cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        todas.performItemClick(fila(todas, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The movement dialog is looked up in the page's parent fragment manager, not in its child
        // one like the ticket dialog.
        TS_dialog_TransaccionesInfo info = (TS_dialog_TransaccionesInfo) pagina.getParentFragmentManager().findFragmentByTag("DialogVerTransaccion");
        TextView relacionado = info.requireView().findViewById(R.id.TS_fdTI_idRel);
        // The row holding the related id is visible, and tapping its text opens the cancelled
        // ticket with its cancelled mark shown.
        assertEquals(View.VISIBLE, ((View) relacionado.getParent()).getVisibility());
        pulsar(relacionado);
        esperar(() -> info.getChildFragmentManager().findFragmentByTag("DialogVerBillete") != null);
        TS_Dialog_TransaccionesBillete anulado = (TS_Dialog_TransaccionesBillete) info.getChildFragmentManager().findFragmentByTag("DialogVerBillete");
        assertEquals(View.VISIBLE, anulado.requireView().findViewById(R.id.TS_txtTB_Anulado).getVisibility());
    }

    @Test
    public void cargaPaginasDeVeinteAlLlegarAlFinal() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        for (int i = 0; i < 25; i++) ServidorPagos.recargar(ana, 100);
        ListView recargas = lista(irA(principal("ana", "clave1"), R.id.TS_nvRegistroFragment), 2);
        // Recargas is tab 2, and its first load brings 20 of the 25 recharges, plus the footer.
        esperar(() -> recargas.getAdapter().getCount() == 20 + 1);

        alFinal(recargas);
        esperar(() -> recargas.getAdapter().getCount() == 25 + 1);
        // A further scroll once all 25 are shown still sends a load, so three car requests are
        // made in all: the first load and one per scroll.
        alFinal(recargas);
        esperar(() -> ServidorPagos.peticiones().stream().filter(p -> p.optString("tipo").equals("car")).count() == 3);
        // Only the mov car requests are listed. The first carries no ultid, and the later ones
        // carry 5005 and then 5000.
        assertEquals("[null, 5005, 5000]", ServidorPagos.peticiones().stream()
                .filter(p -> p.optString("ins").equals("mov") && p.optString("tipo").equals("car"))
                .map(p -> String.valueOf(p.opt("ultid"))).collect(Collectors.toList()).toString());
    }

    /** The list of the tab's page (ViewPager2 tags its fragments "f" + position). */
    private static ListView lista(Fragment pestanas, int posicion) {
        // Idles the main looper first, so the pager has created the page's fragment before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pagina = pestanas.getChildFragmentManager().findFragmentByTag("f" + posicion);
        return pagina.requireView().findViewById(R.id.TS_lvTransaccionesMovimientos);
    }

    private static String concepto(ListView lista, int fila) {
        return ((TextView) fila(lista, fila).findViewById(R.id.TS_tl_txtTransConcepto)).getText().toString();
    }

    /**
     * Builds a new row view from the adapter with no view to reuse, so rows can be read and
     * clicked without being laid out.
     */
    private static View fila(ListView lista, int fila) {
        return lista.getAdapter().getView(fila, null, lista);
    }

    /** The user scrolls to the footer and lets go. */
    private static void alFinal(ListView lista) {
        lista.setSelection(lista.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // ListView has no getter for its scroll listener, so it is read from AbsListView's field.
        // It is then told the scroll has stopped, the state on which this test expects the next
        // page to load.
        AbsListView.OnScrollListener oyente = ReflectionHelpers.getField(lista, "mOnScrollListener");
        oyente.onScrollStateChanged(lista, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A sale (tipo "1") or its cancellation ("2") of ticket 77, made at the bus and sent by the app (app/bil). */
    private static void vender(ServidorPagos.Usuario usuario, String tipo, int importe) throws Exception {
        String url = "https://payments.example/api/app/cmd?pwd=" + ServidorPagos.PWD;
        // Logs in to get a session number, then creates a wallet token in that session; both go
        // into the bil call.
        int ses = new JSONObject(enviar(url, "application/json", new JSONObject().put("cla", "app").put("ins", "log")
                .put("tipo", "lgi").put("usu", usuario.usu).put("clv", usuario.clv).toString())).getInt("ses");
        String tkn = new JSONObject(enviar(url + "&ses=" + ses, "application/json",
                new JSONObject().put("cla", "tok").put("ins", "cre").put("tit", "mon").toString())).getString("tkn");
        // Pipe-separated ticket: tipo is the first field and importe the sixth, and the rest is
        // sent as written.
        String tokbil = tipo + "|0|1|20261213120000|1|" + importe + "|0|12|1|E12|3|A|9|B|1|1|1|1|77|1|1|1|1|1|0";
        enviar(url + "&ses=" + ses, "application/json", new JSONObject().put("cla", "app").put("ins", "bil")
                .put("toksdo", tkn).put("tokbil", tokbil).toString());
    }
}
