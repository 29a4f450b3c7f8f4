#!/usr/bin/python3
"""Stand-in models for DocumentScanner: the trained ONNX models can't be had here.

Writes three small models with the input and output names, shapes and meanings that
app.valvono.DocumentScanner uses, each doing plain image work on its input:
  models/mobile_sam_encoder.onnx   images [1,3,1024,1024] -> image_embeddings [1,1,1024,1024],
                                   the mean of the normalized channels (a brightness map)
  models/mobile_sam_decoder.onnx   image_embeddings, point_coords, point_labels, mask_input,
                                   has_mask_input, orig_im_size (rows, cols) -> masks
                                   [1,1,rows,cols]: the photo's own area of the 1024 frame,
                                   resized to orig_im_size, positive where it is bright
  models/docaligner_fastvit_t8.onnx  img [1,3,256,256] in 0..1 -> heatmaps [1,4,256,256] in 0..1,
                                   one per corner (top-left, top-right, bottom-right, bottom-left),
                                   each 1 inside the bright page's corner of that side
The trained models go to the same asset paths in their place.

Make them again with Debian's python3-onnx, from the project's root:
  /usr/bin/python3 stubs/make_models.py
"""
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "models")
FLOAT = TensorProto.FLOAT
# A pixel counts as page where its normalized brightness is above this (about 145 of 255).
SAM_BRIGHT = 0.5
# The corner model's mask cut, on pixels in 0..1.
CORNER_BRIGHT = 0.5
# How far out the corner kernels look for the page's border, in 256-pixel frame pixels.
REACH = 3


def const(name, values, dtype=np.float32):
    return numpy_helper.from_array(np.array(values, dtype=dtype), name)


def save(graph, file_name):
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)],
                              producer_name="stubs/make_models.py")
    model.ir_version = 7
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(OUT, file_name))


def encoder():
    nodes = [helper.make_node("ReduceMean", ["images"], ["image_embeddings"], axes=[1], keepdims=1)]
    save(helper.make_graph(
        nodes, "sam_encoder_stand_in",
        [helper.make_tensor_value_info("images", FLOAT, [1, 3, 1024, 1024])],
        [helper.make_tensor_value_info("image_embeddings", FLOAT, [1, 1, 1024, 1024])]),
        "mobile_sam_encoder.onnx")


def decoder():
    nodes = [
        # The photo fills rows x cols scaled so that its long side is 1024, from the top left.
        helper.make_node("ReduceMax", ["orig_im_size"], ["long_side"], keepdims=0),
        helper.make_node("Div", ["frame", "long_side"], ["scale"]),
        helper.make_node("Mul", ["orig_im_size", "scale"], ["area_f"]),
        helper.make_node("Round", ["area_f"], ["area_r"]),
        helper.make_node("Cast", ["area_r"], ["area"], to=TensorProto.INT64),
        helper.make_node("Slice", ["image_embeddings", "zeros", "area", "axes"], ["photo"]),
        helper.make_node("Cast", ["orig_im_size"], ["orig_i"], to=TensorProto.INT64),
        helper.make_node("Concat", ["batch", "orig_i"], ["sizes"], axis=0),
        helper.make_node("Resize", ["photo", "", "", "sizes"], ["resized"], mode="linear"),
        helper.make_node("Sub", ["resized", "bright"], ["masks"]),
    ]
    inits = [const("frame", 1024.0), const("zeros", [0, 0], np.int64), const("axes", [2, 3], np.int64),
             const("batch", [1, 1], np.int64), const("bright", SAM_BRIGHT)]
    inputs = [
        helper.make_tensor_value_info("image_embeddings", FLOAT, [1, 1, 1024, 1024]),
        helper.make_tensor_value_info("point_coords", FLOAT, [1, "points", 2]),
        helper.make_tensor_value_info("point_labels", FLOAT, [1, "points"]),
        helper.make_tensor_value_info("mask_input", FLOAT, [1, 1, 256, 256]),
        helper.make_tensor_value_info("has_mask_input", FLOAT, [1]),
        helper.make_tensor_value_info("orig_im_size", FLOAT, [2]),
    ]
    save(helper.make_graph(
        nodes, "sam_decoder_stand_in", inputs,
        [helper.make_tensor_value_info("masks", FLOAT, [1, 1, "rows", "cols"])], inits),
        "mobile_sam_decoder.onnx")


def corner_model():
    # Each kernel takes a pixel less its neighbours REACH pixels out on the two sides that meet
    # at its corner, so it stays positive only inside the page near that corner.
    size = 2 * REACH + 1
    c, far = REACH, 2 * REACH
    sides = [((c, 0), (0, c)),      # top-left: left and above
             ((c, far), (0, c)),    # top-right: right and above
             ((c, far), (far, c)),  # bottom-right: right and below
             ((c, 0), (far, c))]    # bottom-left: left and below
    kernels = np.zeros((4, 1, size, size), dtype=np.float32)
    for i, (a, b) in enumerate(sides):
        kernels[i, 0, c, c] = 1.0
        kernels[i, 0][a] = -1.0
        kernels[i, 0][b] = -1.0
    nodes = [
        helper.make_node("ReduceMean", ["img"], ["gray"], axes=[1], keepdims=1),
        helper.make_node("Greater", ["gray", "bright"], ["page_b"]),
        helper.make_node("Cast", ["page_b"], ["page"], to=TensorProto.FLOAT),
        helper.make_node("Conv", ["page", "kernels"], ["edges"], pads=[REACH] * 4),
        helper.make_node("Relu", ["edges"], ["heatmaps"]),
    ]
    save(helper.make_graph(
        nodes, "corner_model_stand_in",
        [helper.make_tensor_value_info("img", FLOAT, [1, 3, 256, 256])],
        [helper.make_tensor_value_info("heatmaps", FLOAT, [1, 4, 256, 256])],
        [const("bright", CORNER_BRIGHT), numpy_helper.from_array(kernels, "kernels")]),
        "docaligner_fastvit_t8.onnx")


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    encoder()
    decoder()
    corner_model()
