// Stand-in for the WebAssembly prover module that bench.html imports, which is built outside this
// repository. It does not evaluate circuits and proves nothing: it checks its inputs (a circuit
// with a bytecode string, the inputs as a JSON object), reports its steps through onProgress, then
// returns proof bytes computed from a SHA-256 hash of the circuit and the inputs.
const PROOF_LEN = 256;

export async function prove(circuit, inputs, onProgress) {
  if (!circuit || typeof circuit.bytecode !== 'string') throw new Error('circuit has no bytecode');
  if (!inputs || typeof inputs !== 'object' || Array.isArray(inputs)) throw new Error('inputs are not a JSON object');
  const text = new TextEncoder().encode(JSON.stringify(circuit) + '\n' + JSON.stringify(inputs));
  onProgress('witness: ' + Object.keys(inputs).length + ' inputs, circuit ' + (circuit.name || '?')
      + ' (' + circuit.bytecode.length + ' bytecode chars)');
  let seed = new Uint8Array(await crypto.subtle.digest('SHA-256', text));
  const proof = new Uint8Array(PROOF_LEN);
  // Each 32-byte block is the hash of the previous one, so every proof byte follows from the inputs.
  for (let off = 0; off < PROOF_LEN; off += seed.length) {
    proof.set(seed.subarray(0, PROOF_LEN - off), off);
    seed = new Uint8Array(await crypto.subtle.digest('SHA-256', seed));
  }
  onProgress('proof: ' + PROOF_LEN + ' bytes');
  return proof;
}
