/*
 * Callback contract reporting either a loaded list of bills or a failure.
 */
package mv.com.stelco.adha;

import java.util.List;

import mv.com.stelco.adha.api.Bill;

public interface TariffsCallback {
    void onTariffsLoaded(List<Bill> bills);
    void onTariffsFailed();
}
